package com.fyber.fairbid.common.lifecycle

/**
 * Whether a network's load gave an ad; [fetchFailure] says why not.
 */
data class FetchResult(val isSuccess: Boolean, val fetchFailure: FetchFailure?) {
    data class FetchFailure(val message: String)

    class Factory {
        fun success(): FetchResult = FetchResult(true, null)

        fun failure(message: String): FetchResult = FetchResult(false, FetchFailure(message))
    }
}
