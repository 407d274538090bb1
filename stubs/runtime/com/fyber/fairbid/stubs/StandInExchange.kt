// Stand-in for the ad exchange that ExchangeFallback's auction runs on: an HTTP server on loopback
// that answers auction requests from the demand it was started with.
package com.fyber.fairbid.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Bids for the placement ids in [demand]; no bid (204) for other placements or for a request with
 * marketplace demand disabled. Listens on a free port from construction until [close].
 */
class StandInExchange(private val demand: Map<Int, Demand>) : AutoCloseable {

    /**
     * A bid's price and markup, the network that serves it and, if any, its time to live.
     */
    class Demand(val price: Double, val markup: String, val network: String, val ttlMillis: Long? = null)

    /** The auction requests received, in order. */
    val requests = CopyOnWriteArrayList<JSONObject>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/auction") { exchange -> exchange.use { answer(it) } }
        start()
    }

    val url = "http://${server.address.hostString}:${server.address.port}/auction"

    private fun answer(exchange: HttpExchange) {
        val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
        requests += request
        val bid = demand[request.getInt("placement_id")]
        if (bid == null || request.optBoolean("disable_marketplace")) {
            exchange.sendResponseHeaders(204, -1)
            return
        }
        val body = JSONObject()
            .put("price", bid.price)
            .put("markup", bid.markup)
            .put("network", bid.network)
            .putOpt("ttl_ms", bid.ttlMillis)
            .toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
