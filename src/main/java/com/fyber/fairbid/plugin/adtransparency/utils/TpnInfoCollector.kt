package com.fyber.fairbid.plugin.adtransparency.utils

import com.fyber.fairbid.plugin.MediationNetwork
import java.io.Serializable

/**
 * The SDK artifacts of each network that the app's configurations request, filled while they
 * resolve.
 */
class TpnInfoCollector : Serializable {
    data class TpnInfo(val group: String, val name: String, val version: String) : Serializable

    val tpnInfoMap: MutableMap<MediationNetwork, MutableSet<TpnInfo>> = mutableMapOf()

    @Synchronized
    fun add(network: MediationNetwork, tpnInfo: TpnInfo) {
        tpnInfoMap.getOrPut(network) { mutableSetOf() }.add(tpnInfo)
    }

    fun getTpnInfoFor(network: MediationNetwork): List<TpnInfo> = tpnInfoMap[network].orEmpty().toList()
}
