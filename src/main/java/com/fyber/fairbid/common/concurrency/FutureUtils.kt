package com.fyber.fairbid.common.concurrency

object FutureUtils {
    /**
     * The future's value if it has completed with one, otherwise [default]; never blocks.
     */
    @JvmStatic
    fun <T> getOrDefault(future: SettableFuture<T>, default: T?): T? =
        if (future.isDone) runCatching { future.get() }.getOrDefault(default) else default
}
