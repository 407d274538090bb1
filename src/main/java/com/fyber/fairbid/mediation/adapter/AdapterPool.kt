package com.fyber.fairbid.mediation.adapter

import com.fyber.fairbid.mediation.abstr.NetworkAdapter

/**
 * The network adapters the app has, by network.
 */
class AdapterPool(adapters: List<NetworkAdapter>) {
    private val adapters = adapters.associateBy { it.network }

    fun get(network: String): NetworkAdapter? = adapters[network]
}
