package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.NetworkResult

/**
 * The fallback fill's load end; ExchangeFallback makes the state change itself.
 */
class AuctionCallback(private val fallback: Fallback) : (NetworkResult?, Throwable?) -> Unit {
    override fun invoke(result: NetworkResult?, error: Throwable?) {
        Logger.debug("ExchangeFallback - load ended in [${fallback.state}]: ${result?.fetchResult ?: error}")
    }
}
