package com.fyber.fairbid

/**
 * An auction's outcome; [bid] is null when the exchange had no bid.
 */
open class AuctionResult(private val bid: Bid?) {
    open fun bid(): Bid? = bid

    class Bid(private val price: Double, val network: String, val markup: String) {
        fun price(): Double = price
    }
}
