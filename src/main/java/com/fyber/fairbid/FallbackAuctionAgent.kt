/*
 * Builds a JSON auction request from the placement, the request parameters and the flags, and
 * posts it to the exchange URL on the executor. It then turns the HTTP answer into an
 * AuctionResult. fetch returns at once. auctionFuture is completed first and the callback runs
 * after, both on the executor thread, with either a result or an error.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.TrackingIDsUtils
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import com.fyber.fairbid.sdk.session.UserSessionTracker
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ScheduledExecutorService

/**
 * Runs one auction for a placement on the exchange that [exchangeData] points at.
 */
class FallbackAuctionAgent(
    private val mediationRequest: MediationRequest,
    private val attemptedNetworks: List<String>,
    private val placement: Placement,
    private val adUnit: AdUnit,
    private val exchangeData: MediationConfig.ExchangeData,
    private val adapterPool: AdapterPool,
    private val executorService: ScheduledExecutorService,
    private val clockHelper: Utils.ClockHelper,
    private val idUtils: IdUtils,
    private val analyticsReporter: AnalyticsReporter,
    private val isFallback: Boolean,
    private val isTestMode: Boolean,
    private val callback: NamedCallback<AuctionResult>,
    private val auctionFuture: SettableFuture<AuctionResult>
) {

    /**
     * Sends the auction request on [executorService], waiting at most [timeoutSeconds] to connect
     * and to read. The returned [auctionFuture] gets a [Fill] for a bid, an [AuctionResult] without
     * a bid otherwise, or the error.
     */
    @Suppress("UNUSED_PARAMETER") // the tracker, privacy and id arguments only pass through here
    fun fetch(
        requestParams: Map<String, String>,
        timeoutSeconds: Int,
        placementResult: WaterfallAuditResult,
        disableMarketplace: Boolean,
        userSessionTracker: UserSessionTracker,
        trackingIDsUtils: TrackingIDsUtils,
        privacyStore: PrivacyStore,
        isAdvertisingIdDisabled: Boolean,
        onScreenAdTracker: OnScreenAdTracker
    ): SettableFuture<AuctionResult> {
        // A timeoutSeconds of 5 gives 5000 ms, used for tmax and separately for the connect and
        // read timeouts, so one exchange can last longer than tmax.
        val timeoutMillis = timeoutSeconds * 1000
        // requestParams becomes a nested JSON object, and attemptedNetworks keeps its order as a
        // JSON array.
        val body = JSONObject()
            .put("placement_id", placement.id)
            .put("ad_type", placement.adType.name)
            .put("request_params", JSONObject(requestParams))
            .put("advertising_id_disabled", isAdvertisingIdDisabled)
            .put("disable_marketplace", disableMarketplace)
            .put("fallback", isFallback)
            .put("fallback_fill_replacer", mediationRequest.isFallbackFillReplacer)
            .put("attempted_networks", JSONArray(attemptedNetworks))
            .put("test", isTestMode)
            .put("tmax", timeoutMillis)
        // Only the body is built on the caller's thread; the connection and the wait happen on the
        // executor.
        executorService.execute {
            val startTime = clockHelper.currentTimeMillis
            // runCatching turns any failure in post into a failed result, be it a bad URL, a
            // timeout, a code other than 200 or 204, or a JSON error.
            val result = runCatching { post(body, timeoutMillis) }
            Logger.debug("FallbackAuctionAgent - auction took ${clockHelper.currentTimeMillis - startTime} ms")
            // If auctionFuture was already completed, set and setException leave it unchanged, but
            // the callback below still gets this result.
            result.onSuccess { auctionFuture.set(it) }.onFailure { auctionFuture.setException(it) }
            // On success the error is null; on failure the result is null.
            callback.onResult(result.getOrNull(), result.exceptionOrNull())
        }
        return auctionFuture
    }

    private fun post(body: JSONObject, timeoutMillis: Int): AuctionResult {
        // A new connection per auction; for a URL that does not open an HTTP connection, the cast
        // throws and the auction fails.
        val connection = URL(exchangeData.url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // The body is written and its stream is closed before responseCode reads the answer.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            return when (val code = connection.responseCode) {
                // 204 means the exchange had no bid: an AuctionResult with a null bid, not an
                // error.
                HttpURLConnection.HTTP_NO_CONTENT -> AuctionResult(null)
                HttpURLConnection.HTTP_OK -> {
                    // A 200 body must hold price, network and markup; getDouble and getString
                    // throw if one is missing, which fails the future.
                    val response = JSONObject(connection.inputStream.use { it.readBytes().decodeToString() })
                    val bid = AuctionResult.Bid(response.getDouble("price"), response.getString("network"), response.getString("markup"))
                    // Fill keeps the whole response, not just the bid's three fields.
                    Fill(response, bid)
                }
                else -> throw IOException("The exchange answered $code")
            }
        } finally {
            // Runs on every path, including thrown errors, after the return value is computed.
            connection.disconnect()
        }
    }
}
