package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger

/**
 * The fallback auction's end; ExchangeFallback makes the state change itself.
 */
class FallbackCallback(private val fallback: Fallback) : (AuctionResult?, Throwable?) -> Unit {
    override fun invoke(result: AuctionResult?, error: Throwable?) {
        Logger.debug("ExchangeFallback - auction ended in [${fallback.state}]: ${if (result is Fill) "fill" else "no fill"}")
    }
}
