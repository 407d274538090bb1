/*
 * Groups ClockHelper, whose currentTimeMillis reads the system wall clock on each access.
 */
package com.fyber.fairbid.internal

object Utils {
    class ClockHelper {
        val currentTimeMillis: Long
            get() = System.currentTimeMillis()
    }
}
