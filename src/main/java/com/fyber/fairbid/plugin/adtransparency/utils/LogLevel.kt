/*
 * Levels a message is logged at, from QUIET up to DEBUG.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

enum class LogLevel { QUIET, ERROR, WARN, LIFECYCLE, INFO, DEBUG }
