package com.fyber.fairbid.mediation.abstr

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Constants

/**
 * An ad network's adapter.
 */
interface NetworkAdapter {
    val network: String

    /**
     * Loads an ad from [markup]; the future completes when it is ready or fails with the reason.
     * [showListener] is called when the ad is shown.
     */
    fun load(
        adType: Constants.AdType,
        instanceId: String,
        markup: String,
        showListener: ShowListener
    ): SettableFuture<Unit>

    fun interface ShowListener {
        fun onShow(adType: Constants.AdType, instanceId: String)
    }
}
