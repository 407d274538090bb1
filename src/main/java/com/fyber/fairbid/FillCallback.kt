package com.fyber.fairbid

/**
 * Expires the fallback once its fill's time to live has passed.
 */
class FillCallback(private val fallback: Fallback) : ExpirationManager.Listener {
    override fun onExpired() {
        fallback.state = Fallback.State.EXPIRED
    }
}
