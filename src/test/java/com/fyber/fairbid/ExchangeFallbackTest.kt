/*
 * Checks how ExchangeFallback moves through its states as it runs one auction against the local
 * exchange, loads the fill through the pool's one adapter, and loses it to a show or to expiry.
 * Every fallback built by fallback() reports each new state into changes, and expect() reads them
 * in order. So each test states the exact sequence it allows, and an empty queue afterwards proves
 * nothing more happened. The exchange also keeps every request body, which the last test reads for
 * tmax and the fill-replacer flag.
 */
package com.fyber.fairbid

import com.fyber.fairbid.Fallback.State.*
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
import com.fyber.fairbid.stubs.StandInExchange.Demand
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// Placements 1 to 4 have demand; any other gets no bid
@Timeout(30)
class ExchangeFallbackTest {
    /**
     * The adapter and the demands for placements 1, 2 and 4 share this name, so their fills match
     * the pool's only adapter; placement 3 names a network that no adapter serves.
     */
    private val net = "StandInNetwork"
    /**
     * Placement ids map to their bid: 1 and 4 differ only in price and in the last value, which
     * the expiry test relies on, while 1's 60_000 keeps its fill alive through the other tests; 2
     * bids with empty markup.
     */
    private val exchange = StandInExchange(
        mapOf(
            1 to Demand(2.5, "<p>ad</p>", net, 60_000),
            2 to Demand(1.0, "", net),
            3 to Demand(1.0, "<p>ad</p>", "OtherNetwork"),
            4 to Demand(1.0, "<p>ad</p>", net, 50)
        )
    )
    /**
     * Shared by each fallback and its ExpirationManager; being single-threaded, their scheduled
     * tasks run one at a time.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val adapter = StandInAdapter(net)
    /**
     * The same clock goes to the fallback and to its ExpirationManager, so both read the same
     * time.
     */
    private val clock = Utils.ClockHelper()
    /**
     * Filled only by the listener that fallback() adds; it is unbounded, so adding to it never
     * blocks the notifying thread.
     */
    private val changes = LinkedBlockingQueue<Fallback.State>()

    /**
     * Stops pending scheduled tasks and the exchange after every test, so none carries into the
     * next one.
     */
    @AfterEach
    fun tearDown() {
        executor.shutdownNow()
        exchange.close()
    }

    /**
     * The defaults are an empty AdUnit, request and config, with the config pointing at the
     * exchange's URL. The listener is added before the fallback is returned, so no transition a
     * test triggers can be missed.
     */
    private fun fallback(
        id: Int,
        adUnit: AdUnit = AdUnit(),
        request: MediationRequest = MediationRequest(),
        config: JSONObject = JSONObject()
    ) = ExchangeFallback(
        Placement(id, "p$id", Constants.AdType.REWARDED), adUnit,
        MediationConfig(MediationConfig.ExchangeData(exchange.url), config), request, clock, AnalyticsReporter(),
        AdapterPool(listOf(adapter)), executor, IdUtils(), TrackingIDsUtils(), PrivacyStore(), ScreenUtils(),
        UserSessionTracker(), FetchResult.Factory(), ExpirationManager(clock, executor), OnScreenAdTracker()
    ).apply { addListener { _, new -> changes += new } }

    // The next new states, in order
    private fun expect(vararg states: Fallback.State) =
        assertEquals(states.toList(), states.map { changes.poll(5, TimeUnit.SECONDS) })

    /**
     * Returns a fallback whose auction has already reached FILL, with those two states already
     * consumed, so callers see only later ones.
     */
    private fun filled(id: Int) = fallback(id).apply { start(); expect(REQUESTING, FILL) }

    /**
     * Lets tests call load with just the action; each call builds a fresh MediationRequest, and
     * the action defaults to doing nothing.
     */
    private fun ExchangeFallback.load(action: (AuctionResult) -> Unit = {}) = load(MediationRequest(), action)

    /**
     * Price is null before any result, the bid's 2.5 after a fill, and 0.0 after no bid, when fill
     * is null too.
     */
    @Test
    fun `start runs one auction and prices its outcome`() {
        val fallback = fallback(1)
        assertNull(fallback.price())
        fallback.start()
        // The second start must be ignored; a second auction would add a request and extra states.
        fallback.start()
        expect(REQUESTING, FILL)
        assertEquals(2.5, fallback.price())
        assertEquals(1, exchange.requests.size)

        val noBid = fallback(9).apply { start() }
        expect(REQUESTING, NO_FILL)
        // 0.0 rather than null tells a finished auction with no bid apart from one not yet run.
        assertEquals(0.0, noBid.price())
        assertNull(noBid.fill())
    }

    @Test
    fun `load loads the fill once and returns its result again`() {
        val fallback = filled(1)
        val result = fallback.load()
        expect(LOADING, LOADED)
        assertTrue(result!!.fetchResult.isSuccess)
        assertEquals(net, result.network)
        // assertSame shows the first result is kept, and the failing action shows it is not run
        // again; no new states follow either.
        assertSame(result, fallback.load { fail("loaded again") })
        assertTrue(changes.isEmpty())
    }

    @Test
    fun `showing the ad consumes the fallback`() {
        val fallback = filled(1)
        // Showing through the adapter, by the instance id the load returned, is what leads to
        // CONSUMED; after that the fallback has nothing to load.
        adapter.show(fallback.load()!!.instanceId)
        expect(LOADING, LOADED, CONSUMED)
        assertNull(fallback.load())
    }

    @Test
    fun `a fill expires after its time to live`() {
        // Placement 4's fill expires on its own, with no call after start, and a load after
        // EXPIRED gives null.
        val fallback = fallback(4).apply { start() }
        expect(REQUESTING, FILL, EXPIRED)
        assertNull(fallback.load())
    }

    @Test
    fun `listeners get every accepted transition until removed`() {
        val fallback = fallback(1)
        val seen = LinkedBlockingQueue<Pair<Fallback.State, Fallback.State>>()
        // Gets old and new state, while the changes listener from fallback() stays registered
        // throughout.
        val listener = Fallback.StateListener { old, new -> seen += old to new }
        fallback.addListener(listener)
        fallback.start()
        assertEquals(INITIALIZED to REQUESTING, seen.poll(5, TimeUnit.SECONDS))
        assertEquals(REQUESTING to FILL, seen.poll(5, TimeUnit.SECONDS))
        val result = fallback.load()!!
        // Removed before the show, so seen never gets LOADED to CONSUMED, while changes still
        // does.
        fallback.removeListener(listener)
        adapter.show(result.instanceId)
        // Nothing was polled from changes yet, so it holds all five states.
        expect(REQUESTING, FILL, LOADING, LOADED, CONSUMED)
        assertEquals(listOf(FILL to LOADING, LOADING to LOADED), seen.toList())
    }

    @Test
    fun `a dropped transition keeps the state and notifies nobody`() {
        val fallback = fallback(1)
        // Jumping from INITIALIZED straight to LOADED is refused.
        fallback.state = LOADED
        assertEquals(INITIALIZED, fallback.state)
        fallback.start()
        expect(REQUESTING, FILL)
        // From FILL, CONSUMED is refused as well; only REQUESTING and FILL ever reached changes.
        fallback.state = CONSUMED
        assertEquals(FILL, fallback.state)
        assertTrue(changes.isEmpty())
    }

    @Test
    fun `load gives null before the auction has a result`() {
        val fallback = fallback(1)
        // With no auction run, load returns null without calling the action.
        assertNull(fallback.load { fail("no fill yet") })
        // Setting REQUESTING directly is accepted, yet load still has no result to give.
        fallback.state = REQUESTING
        assertNull(fallback.load { fail("no fill yet") })
        // The one state the accepted set produced; neither load added any.
        expect(REQUESTING)
        assertTrue(changes.isEmpty())
    }

    @Test
    fun `a failed load and a loader error end NOT_LOADED`() {
        // Placement 2 bids with empty markup and 3 for a network no pooled adapter serves; both
        // reach FILL, then fail at load.
        for (id in listOf(2, 3)) {
            assertNull(filled(id).load())
            expect(LOADING, NOT_LOADED)
        }
    }

    @Test
    fun `a throwing actionBeforeLoad gives null and a later load may succeed`() {
        val fallback = filled(1)
        // A throwing action leaves the state at FILL with no LOADING reported, so the next load
        // starts afresh.
        assertNull(fallback.load { error("refused") })
        assertEquals(FILL, fallback.state)
        assertNotNull(fallback.load())
        // Only the second load's states arrive, because the failed one reported none.
        expect(LOADING, LOADED)
    }

    @Test
    fun `the auction request carries the fill-replacer flag, the timeout and the marketplace setting`() {
        // Three auctions, each with one setting: the flag on the request, a timeout of 2 on the ad
        // unit, and the marketplace switched off for rewarded, the ad type of every placement
        // here.
        val replacer = MediationRequest().apply { setFallbackFillReplacer() }
        val timeout = AdUnit(settings = AdUnit.Settings(JSONObject().put("auction_request_timeout", 2)))
        val noMarketplace = JSONObject().put("rewarded", JSONObject().put("disable_marketplace", true))
        // getMediationRequest returns the very request passed in.
        assertSame(replacer, fallback(9, request = replacer).apply { start() }.getMediationRequest())
        expect(REQUESTING, NO_FILL)
        fallback(9, timeout).start()
        expect(REQUESTING, NO_FILL)
        // Placement 1 has demand yet ends NO_FILL with the marketplace off; its request is still
        // made, as tmax's third entry shows.
        fallback(1, config = noMarketplace).start()
        expect(REQUESTING, NO_FILL)

        // Requests are kept in the order they were made, so first and second belong to the
        // replacer and timeout fallbacks.
        val (first, second) = exchange.requests
        assertTrue(first.getBoolean("fallback_fill_replacer"))
        assertFalse(second.getBoolean("fallback_fill_replacer"))
        // auction_request_timeout 2 becomes tmax 2000; without it, tmax is 5000.
        assertEquals(listOf(5000, 2000, 5000), exchange.requests.map { it.getInt("tmax") })
    }
}
