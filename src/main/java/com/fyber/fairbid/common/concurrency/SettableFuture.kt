package com.fyber.fairbid.common.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/**
 * A future completed by hand, once: with a value (null allowed) or with an error.
 */
class SettableFuture<T> private constructor() {
    private val future = CompletableFuture<T?>()

    val isDone: Boolean
        get() = future.isDone

    fun set(value: T?): Boolean = future.complete(value)

    fun setException(error: Throwable): Boolean = future.completeExceptionally(error)

    /**
     * Blocks until the future completes; a failed one throws [java.util.concurrent.ExecutionException].
     */
    fun get(): T? = future.get()

    /**
     * Once the future completes, [listener] gets the value and a null error, or a null value and
     * the error, on [executor].
     */
    fun addListener(executor: Executor, listener: (T?, Throwable?) -> Unit) {
        future.whenCompleteAsync({ value, error -> listener(value, error) }, executor)
    }

    companion object {
        @JvmStatic
        fun <T> create(): SettableFuture<T> = SettableFuture()
    }
}
