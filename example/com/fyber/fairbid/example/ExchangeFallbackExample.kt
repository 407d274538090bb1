/*
 * Runs two exchange auctions end to end in one process against StandInExchange, whose demand map
 * has only placement id 101. Each auction builds an ExchangeFallback on a shared single-thread
 * executor, adapter, clock and config. It then blocks on a latch until a state listener sees FILL
 * or NO_FILL. The rewarded fill is then loaded, shown through the adapter and loaded again, while
 * the interstitial's load follows an auction without demand.
 */
package com.fyber.fairbid.example

import com.fyber.fairbid.AdUnit
import com.fyber.fairbid.AnalyticsReporter
import com.fyber.fairbid.ExchangeFallback
import com.fyber.fairbid.ExpirationManager
import com.fyber.fairbid.Fallback
import com.fyber.fairbid.IdUtils
import com.fyber.fairbid.PrivacyStore
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.common.lifecycle.OnScreenAdTracker
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.TrackingIDsUtils
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.internal.utils.ScreenUtils
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.session.UserSessionTracker
import com.fyber.fairbid.stubs.StandInAdapter
import com.fyber.fairbid.stubs.StandInExchange
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * An exchange fallback against the stand-in exchange: a rewarded placement with demand is filled,
 * loaded and shown; an interstitial placement without demand gets no fill.
 */
fun main() {
    val network = "StandInNetwork"
    // Demand is keyed by placement id, so only the placement with id 101 finds a bid here.
    val exchange = StandInExchange(
        mapOf(101 to StandInExchange.Demand(2.5, "<div>Rewarded ad</div>", network, ttlMillis = 60_000))
    )
    // Shared by both fallbacks and their ExpirationManager; it is shut down in the finally block,
    // since its live thread would otherwise keep the JVM running.
    val executor = Executors.newSingleThreadScheduledExecutor()
    // Its network name matches the bid's network, which AuctionLoader needs because AdapterPool
    // looks adapters up by network.
    val adapter = StandInAdapter(network)
    val clock = Utils.ClockHelper()
    val mediationConfig = MediationConfig(MediationConfig.ExchangeData(exchange.url), JSONObject())

    // Starts the auction and returns once it has a result
    fun auction(placement: Placement): ExchangeFallback {
        val decided = CountDownLatch(1)
        val fallback = ExchangeFallback(
            placement, AdUnit(), mediationConfig, MediationRequest(), clock, AnalyticsReporter(),
            AdapterPool(listOf(adapter)), executor, IdUtils(), TrackingIDsUtils(), PrivacyStore(), ScreenUtils(),
            UserSessionTracker(), FetchResult.Factory(), ExpirationManager(clock, executor), OnScreenAdTracker()
        )
        fallback.addListener { oldState, newState ->
            println("${placement.name}: $oldState -> $newState")
            // Only FILL and NO_FILL end the wait; later changes such as LOADING still print, and
            // countDown on a latch already at zero does nothing.
            if (newState == Fallback.State.FILL || newState == Fallback.State.NO_FILL) decided.countDown()
        }
        fallback.start()
        // Fails the run if neither state is reached within 10 seconds.
        check(decided.await(10, TimeUnit.SECONDS)) { "No auction result for ${placement.name}" }
        println("${placement.name}: price ${fallback.price()}")
        return fallback
    }

    try {
        val rewarded = auction(Placement(101, "Rewarded", Constants.AdType.REWARDED))
        // The lambda gets the auction result before the load starts; the returned result may be
        // null, hence checkNotNull below.
        val result = rewarded.load(MediationRequest()) { println("Rewarded: loading the bid of ${it.bid()?.price()}") }
        println("Rewarded: loaded $result")
        println("Rewarded: showing ${adapter.show(checkNotNull(result).instanceId)}")
        // A second load on the same fallback, which holds at most one loaded ad.
        println("Rewarded: load after show gives ${rewarded.load(MediationRequest()) {}}")

        val interstitial = auction(Placement(202, "Interstitial", Constants.AdType.INTERSTITIAL))
        // Placement 202 has no demand, so this load follows a NO_FILL auction.
        println("Interstitial: load gives ${interstitial.load(MediationRequest()) {}}")
    } finally {
        executor.shutdownNow()
        exchange.close()
    }
}
