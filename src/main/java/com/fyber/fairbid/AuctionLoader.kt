package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import java.util.concurrent.ScheduledExecutorService

/**
 * Loads an exchange fill through the network adapter that the fill names.
 */
class AuctionLoader(
    private val placement: Placement,
    private val adUnit: AdUnit,
    private val mediationRequest: MediationRequest,
    private val adapterPool: AdapterPool,
    private val screenUtils: ScreenUtils,
    private val fetchResultFactory: FetchResult.Factory,
    private val analyticsReporter: AnalyticsReporter,
    private val clockHelper: Utils.ClockHelper,
    private val executorService: ScheduledExecutorService,
    private val isFallback: Boolean,
    private val callback: NamedCallback<NetworkResult>
) {

    /**
     * A [NetworkResult] whose fetch result says whether the adapter loaded the fill's markup, or a
     * failed future when no adapter serves the fill's network or the adapter throws. The adapter
     * calls [showListener] when the ad is shown.
     */
    fun load(fill: Fill, showListener: NetworkAdapter.ShowListener): SettableFuture<NetworkResult> {
        val future = SettableFuture.create<NetworkResult>()
        future.addListener(executorService, callback::onResult)
        val bid = fill.bid()
        // One loaded ad per placement
        val instanceId = placement.id.toString()
        runCatching {
            val adapter = adapterPool.get(bid.network) ?: error("No adapter for network ${bid.network}")
            adapter.load(placement.adType, instanceId, bid.markup, showListener)
        }.onSuccess { loading ->
            loading.addListener(executorService) { _, error ->
                val fetchResult = if (error == null) fetchResultFactory.success() else fetchResultFactory.failure("${error.message}")
                future.set(NetworkResult(bid.network, instanceId, fetchResult))
            }
        }.onFailure {
            future.setException(it)
        }
        return future
    }
}
