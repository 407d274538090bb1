package com.fyber.fairbid.internal

/**
 * Debug messages go to java.util.logging at FINE, which is off unless configured.
 */
object Logger {
    private val logger = java.util.logging.Logger.getLogger("com.fyber.fairbid")

    @JvmStatic
    fun debug(message: String) = logger.fine(message)
}
