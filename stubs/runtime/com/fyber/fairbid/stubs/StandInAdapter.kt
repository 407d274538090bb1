// Stand-in for an ad network's adapter: loads the markup of an exchange fill and shows the loaded
// ad.
package com.fyber.fairbid.stubs

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import java.util.concurrent.ConcurrentHashMap

class StandInAdapter(override val network: String) : NetworkAdapter {
    private class LoadedAd(val adType: Constants.AdType, val markup: String, val showListener: NetworkAdapter.ShowListener)

    private val loaded = ConcurrentHashMap<String, LoadedAd>()

    override fun load(
        adType: Constants.AdType,
        instanceId: String,
        markup: String,
        showListener: NetworkAdapter.ShowListener
    ): SettableFuture<Unit> {
        val future = SettableFuture.create<Unit>()
        if (markup.isBlank()) {
            future.setException(IllegalArgumentException("$network: empty markup"))
        } else {
            loaded[instanceId] = LoadedAd(adType, markup, showListener)
            future.set(Unit)
        }
        return future
    }

    /**
     * Shows the ad loaded for [instanceId] once, calls its show listener and returns its markup.
     */
    fun show(instanceId: String): String {
        val ad = loaded.remove(instanceId) ?: error("$network: nothing loaded for $instanceId")
        ad.showListener.onShow(ad.adType, instanceId)
        return ad.markup
    }
}
