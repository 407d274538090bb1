package com.fyber.fairbid

import com.fyber.fairbid.internal.Utils
import org.json.JSONObject
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Tracks how long exchange responses stay valid: a response's "ttl_ms" is its time to live.
 */
class ExpirationManager(
    private val clockHelper: Utils.ClockHelper,
    private val scheduler: ScheduledExecutorService
) {

    /**
     * A tracker that expires [TTL] milliseconds from now, or null for a response without one.
     */
    fun getTracker(response: JSONObject): Tracker? =
        if (response.has(TTL)) Tracker(clockHelper.currentTimeMillis + response.getLong(TTL)) else null

    /**
     * Calls each listener once when [expiresAt] has passed on the clock; a listener added later is
     * called at once.
     */
    inner class Tracker(private val expiresAt: Long) {
        private val listeners = mutableListOf<Listener>()
        private var expired = false

        init {
            check()
        }

        fun addListener(listener: Listener) {
            val alreadyExpired = synchronized(this) { expired.also { if (!it) listeners += listener } }
            if (alreadyExpired) listener.onExpired()
        }

        private fun check() {
            val left = expiresAt - clockHelper.currentTimeMillis
            if (left > 0) {
                scheduler.schedule(Runnable { check() }, left, TimeUnit.MILLISECONDS)
                return
            }
            val toCall = synchronized(this) {
                expired = true
                listeners.toList().also { listeners.clear() }
            }
            toCall.forEach { it.onExpired() }
        }
    }

    fun interface Listener {
        fun onExpired()
    }

    companion object {
        const val TTL = "ttl_ms"
    }
}
