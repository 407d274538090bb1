package com.fyber.fairbid.mediation.config

import org.json.JSONObject

/**
 * The SDK's configuration: where the exchange is, and a section per ad type.
 */
class MediationConfig(private val exchangeData: ExchangeData, val sdkConfiguration: JSONObject) {
    fun getExchangeData(): ExchangeData = exchangeData

    /**
     * [url] is the exchange's auction address.
     */
    class ExchangeData(val url: String)
}
