package com.fyber.fairbid

import org.json.JSONObject

/**
 * A placement's ad unit: the parameters sent with its requests and its settings.
 */
class AdUnit(
    val requestParams: Map<String, String> = emptyMap(),
    val settings: Settings = Settings(JSONObject())
) {
    class Settings(private val values: JSONObject) {
        // A missing or non-numeric setting gives the default
        fun get(key: String, default: Number): Number = values.opt(key) as? Number ?: default
    }
}
