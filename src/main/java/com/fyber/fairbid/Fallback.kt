/*
 * Defines the contract of an exchange fallback and its state machine, in which each state lists
 * the states it may move to. StateListener receives a change as an old and a new state.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.request.MediationRequest

/**
 * An exchange fill that stands behind a placement's waterfall: one auction, then at most one
 * loaded ad.
 */
interface Fallback {
    var state: State

    fun start()

    fun load(loaderMediationRequest: MediationRequest, actionBeforeLoad: (AuctionResult) -> Unit): NetworkResult?

    fun price(): Double?

    fun getMediationRequest(): MediationRequest

    fun addListener(listener: StateListener)

    fun removeListener(listener: StateListener)

    fun fill(): Fill?

    enum class State {
        INITIALIZED, REQUESTING, FILL, NO_FILL, LOADING, LOADED, NOT_LOADED, EXPIRED, CONSUMED;

        // NO_FILL, EXPIRED and CONSUMED are final
        val allowedNextStates: Set<State>
            get() = when (this) {
                INITIALIZED -> setOf(REQUESTING)
                REQUESTING -> setOf(FILL, NO_FILL)
                // A fill can start loading, or it can expire before any load.
                FILL -> setOf(LOADING, EXPIRED)
                // Expiry can also cut in while a load is running.
                LOADING -> setOf(LOADED, NOT_LOADED, EXPIRED)
                LOADED -> setOf(CONSUMED, EXPIRED)
                // A failed load cannot be retried on the same fill; only expiry follows.
                NOT_LOADED -> setOf(EXPIRED)
                NO_FILL, EXPIRED, CONSUMED -> emptySet()
            }
    }

    fun interface StateListener {
        fun onStateChanged(oldState: State, newState: State)
    }
}
