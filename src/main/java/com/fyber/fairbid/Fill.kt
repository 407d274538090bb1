package com.fyber.fairbid

import org.json.JSONObject

/**
 * An auction won by a bid; [response] is the exchange's answer that holds it.
 */
class Fill(val response: JSONObject, private val bid: Bid) : AuctionResult(bid) {
    override fun bid(): Bid = bid
}
