package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger

/**
 * What a piece of work reports to when it ends, under a name for the logs; [owner] started it.
 */
class NamedCallback<in T>(
    private val name: String,
    private val owner: Any,
    private val callback: (T?, Throwable?) -> Unit
) {
    fun onResult(result: T?, error: Throwable?) {
        Logger.debug("$name ($owner) - done: ${error ?: result}")
        callback(result, error)
    }
}
