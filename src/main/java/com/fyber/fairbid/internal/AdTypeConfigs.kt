package com.fyber.fairbid.internal

import org.json.JSONObject

/**
 * One ad type's section of the SDK configuration.
 */
class AdTypeConfigs private constructor(private val config: JSONObject) {
    fun get(key: String, default: Boolean): Boolean = config.optBoolean(key, default)

    companion object {
        /**
         * The section named after the ad type in lower case ("rewarded"); empty when missing.
         */
        @JvmStatic
        fun forAdType(adType: Constants.AdType, sdkConfiguration: JSONObject): AdTypeConfigs =
            AdTypeConfigs(sdkConfiguration.optJSONObject(adType.name.lowercase()) ?: JSONObject())
    }
}
