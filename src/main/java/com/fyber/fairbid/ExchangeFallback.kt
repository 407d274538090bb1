/*
 * Runs one exchange auction as a fallback for a placement and, when it returns a fill, loads that
 * fill on demand through an AuctionLoader. A guarded state property drives the flow: start() moves
 * INITIALIZED to REQUESTING, the auction listener onAuction sets FILL or NO_FILL, load() moves
 * FILL to LOADING and then LOADED or NOT_LOADED, and onShow sets CONSUMED. Each accepted
 * transition is reported to the registered listeners. The auction outcome lives in auctionFuture,
 * which price() and fill() read, while the load outcome lives in networkFuture, which later load()
 * calls reuse. start() must run before load() can return a result.
 */
package com.fyber.fairbid

import com.fyber.fairbid.common.concurrency.FutureUtils
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.AdTypeConfigs
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.DeviceInfoManager
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.TrackingIDsUtils
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import com.fyber.fairbid.sdk.session.UserSessionTracker

import java.util.concurrent.ScheduledExecutorService

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ExchangeFallback(
    private val placement: Placement,
    private val adUnit: AdUnit,
    private val mediationConfig: MediationConfig,
    private val originalMediationRequest: MediationRequest,
    private val clockHelper: Utils.ClockHelper,
    private val analyticsReporter: AnalyticsReporter,
    private val adapterPool: AdapterPool,
    private val executorService: ScheduledExecutorService,
    private val idUtils: IdUtils,
    private val trackingIDsUtils: TrackingIDsUtils,
    private val privacyStore: PrivacyStore,
    private val screenUtils: ScreenUtils,
    private val userSessionTracker: UserSessionTracker,
    private val fetchResultFactory: FetchResult.Factory,
    private val expirationManager: ExpirationManager,
    private val onScreenAdTracker: OnScreenAdTracker
) : Fallback, NetworkAdapter.ShowListener {

    /**
     * With ObservableProperty, a false result from beforeChange leaves the old value in place and
     * skips afterChange, so an assignment to a state not allowed from the current one is silently
     * ignored and no listener is told.
     */
    private inner class StateDelegate : ObservableProperty<Fallback.State>(Fallback.State.INITIALIZED) {
        // Only the transitions listed for the current state are accepted
        override fun beforeChange(
            property: KProperty<*>,
            oldValue: Fallback.State,
            newValue: Fallback.State
        ): Boolean = newValue in oldValue.allowedNextStates

        override fun afterChange(
            property: KProperty<*>,
            oldValue: Fallback.State,
            newValue: Fallback.State
        ) {
            Logger.debug("ExchangeFallback - state from [$oldValue] to [$newValue]")
            // Iterating over a copy lets a listener add or remove listeners from inside its
            // callback without breaking the loop.
            listeners.toList().forEach { it.onStateChanged(oldValue, newValue) }
        }
    }

    override var state: Fallback.State by StateDelegate()
    private val listeners: MutableList<Fallback.StateListener> = mutableListOf()
    /**
     * Holds the outcome of the most recent load; a non-null result is returned again by later
     * load() calls, while a null one is not reused.
     */
    private var networkFuture: SettableFuture<NetworkResult>? = null

    /**
     * Copy of the original request used for the auction; the fallback-fill-replacer flag is set
     * again on the copy whenever the original carries it.
     */
    private val fallbackRequest: MediationRequest = MediationRequest(originalMediationRequest).apply {
        if (originalMediationRequest.isFallbackFillReplacer) {
            setFallbackFillReplacer()
        }
    }

    /**
     * Completed by FallbackAuctionAgent; price() and fill() read it with a null default.
     */
    private val auctionFuture = SettableFuture.create<AuctionResult>()

    override fun start() {
        // Only the first call does anything; once state leaves INITIALIZED, later calls return at
        // once.
        if (state != Fallback.State.INITIALIZED) return
        val callback = NamedCallback("FallbackAuctionAgent", this, FallbackCallback(this))
        val auctionAgent = FallbackAuctionAgent(
            fallbackRequest,
            emptyList(),
            placement,
            adUnit,
            mediationConfig.getExchangeData(),
            adapterPool,
            executorService,
            clockHelper,
            idUtils,
            analyticsReporter,
            true,
            false,
            callback,
            auctionFuture
        )
        Logger.debug("ExchangeFallback - FallbackAuctionAgent ($auctionAgent) created  for placement - ${placement.name}(id: ${placement.id})")
        state = Fallback.State.REQUESTING

        val config = mediationConfig.sdkConfiguration
        val adConfig = AdTypeConfigs.forAdType(placement.adType, config)
        val deviceInfo = DeviceInfoManager.instance.getDeviceInfo()

        // Fetch the exchange fallback
        val startTime: Long = clockHelper.currentTimeMillis
        // Start and end times are both the fetch start time.
        val placementResult = WaterfallAuditResult(placement, adUnit, originalMediationRequest, startTime, startTime)
        // The auction timeout comes from the ad unit setting "auction_request_timeout", 5 when
        // absent, and onAuction runs on executorService once the fetch completes.
        auctionAgent.fetch(
            adUnit.requestParams,
            adUnit.settings.get("auction_request_timeout", 5).toInt(),
            placementResult,
            adConfig.get("disable_marketplace", false),
            userSessionTracker,
            trackingIDsUtils,
            privacyStore,
            deviceInfo.isAdvertisingIdDisabled,
            onScreenAdTracker
        ).addListener(executorService, ::onAuction)
    }

    override fun load(
        loaderMediationRequest: MediationRequest,
        actionBeforeLoad: (AuctionResult) -> Unit
    ): NetworkResult? {
        // No fill is available yet, the fill has expired, or it was already shown, so there is
        // nothing to load.
        if (state in listOf(Fallback.State.INITIALIZED, Fallback.State.REQUESTING, Fallback.State.EXPIRED, Fallback.State.CONSUMED)) {
            return null
        }

        // get() blocks until an earlier load finishes; if that load produced a result, it is
        // handed back without loading again.
        networkFuture?.get()?.let {
            return it
        }

        val resultFuture = SettableFuture.create<NetworkResult>()
        networkFuture = resultFuture

        return if (state == Fallback.State.FILL) {
            Logger.debug("ExchangeFallback - There's an exchange fallback fill, let's load it...")
            // Any exception thrown by fill(), actionBeforeLoad or loadFill completes the future
            // with null, so the caller gets null rather than an error.
            runCatching {
                fill()?.also { actionBeforeLoad(it) }?.let { loadFill(loaderMediationRequest, it, resultFuture) }
            }.onFailure {
                Logger.debug("ExchangeFallback - Failed to load the exchange fallback markup")
                resultFuture.set(null)
            }
            // Blocks the calling thread until the loader listener in loadFill sets the outcome.
            resultFuture.get()
        } else {
            // Every other state, such as NO_FILL or NOT_LOADED, completes with null straight away.
            resultFuture.set(null)
            resultFuture.get()
        }
    }

    private fun loadFill(
        request: MediationRequest,
        fill: Fill,
        future: SettableFuture<NetworkResult>
    ): SettableFuture<NetworkResult> {
        // Set before the loader starts, so a second load() arriving during the load finds a state
        // other than FILL.
        state = Fallback.State.LOADING

        AuctionLoader(
            placement,
            adUnit,
            request,
            adapterPool,
            screenUtils,
            fetchResultFactory,
            analyticsReporter,
            clockHelper,
            executorService,
            true,
            NamedCallback("AuctionLoader Fallback", this, AuctionCallback(this))
        ).load(fill, this).addListener(executorService) { result, error ->
            when {
                // A returned result still counts as no fill when its fetchResult reports failure;
                // only a successful fetch reaches LOADED and is stored in the future.
                result != null -> {
                    if (result.fetchResult.isSuccess) {
                        state = Fallback.State.LOADED
                        future.set(result)
                    } else {
                        state = Fallback.State.NOT_LOADED
                        Logger.debug("ExchangeFallback - Exchange Fallback fill loaded successfully but no fill - ${result.fetchResult.fetchFailure?.message}")
                        future.set(null)
                    }
                }
                else -> {
                    Logger.debug("ExchangeFallback - Exchange Fallback fill load error - ${error?.message}")
                    state = Fallback.State.NOT_LOADED
                    future.set(null)
                }
            }
        }

        return future
    }

    /**
     * Gives null while the auction has no result or it failed, and 0.0 when the result carries no
     * bid; a bid priced at 2.5, for example, gives 2.5.
     */
    override fun price(): Double? {
        val auctionResult = FutureUtils.getOrDefault(auctionFuture, null) ?: return null
        val bid = auctionResult.bid()
        return if (bid != null) bid.price() else 0.0
    }

    /**
     * CONSUMED is kept only when the current state allows it; once it is kept, load() returns
     * null.
     */
    override fun onShow(adType: Constants.AdType, instanceId: String) {
        Logger.debug("ExchangeFallback - Exchange was asked to show [$instanceId, $adType], let's change it's state")
        state = Fallback.State.CONSUMED
    }

    /**
     * Returns the caller's original request, not the fallbackRequest copy sent to the auction.
     */
    override fun getMediationRequest(): MediationRequest = originalMediationRequest

    override fun addListener(listener: Fallback.StateListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: Fallback.StateListener) {
        listeners.remove(listener)
    }

    /**
     * Only a Fill result is returned; any other AuctionResult, or none yet, gives null.
     */
    override fun fill(): Fill? = FutureUtils.getOrDefault(auctionFuture, null) as? Fill

    /**
     * The throwable is not inspected: a failed fetch delivers a null result and ends in NO_FILL,
     * like any result that is not a Fill.
     */
    private fun onAuction(result: AuctionResult?, _ex: Throwable?) {
        state = when (result) {
            is Fill -> {
                // When the expiration manager has a tracker for this response, FillCallback is
                // registered on it.
                expirationManager.getTracker(result.response)
                    ?.addListener(FillCallback(this))
                Fallback.State.FILL
            }
            else -> {
                Logger.debug("This was not a DTX response, something is 🐡")
                Fallback.State.NO_FILL
            }
        }
    }
}
