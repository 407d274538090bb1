/*
 * Signals injection failures with a message and optional underlying cause.
 */
package com.fyber.fairbid.plugin.adtransparency.exceptions

class InjectionException : Exception {
    constructor(message: String) : super(message)
    constructor(message: String, e: Throwable?) : super(message, e)
}
