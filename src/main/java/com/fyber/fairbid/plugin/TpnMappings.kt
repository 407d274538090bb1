/*
 * Pairs each network's SDK artifact, written as group:name, with its MediationNetwork, and each of
 * the seven networks appears exactly once.
 */
package com.fyber.fairbid.plugin

/**
 * The keys carry no version, so the same pair covers every version of an artifact.
 */
object TpnMappings {
    /**
     * The `group:name` of each network's SDK artifact, paired with its network.
     */
    val packageToTpn: List<Pair<String, MediationNetwork>> = listOf(
        "com.applovin:applovin-sdk" to MediationNetwork.APPLOVIN,
        "com.chartboost:chartboost-sdk" to MediationNetwork.CHARTBOOST,
        "com.ironsource.sdk:mediationsdk" to MediationNetwork.IRONSOURCE,
        "com.mbridge.msdk.oversea:reward" to MediationNetwork.MINTEGRAL,
        "com.pangle.global:ads-sdk" to MediationNetwork.PANGLE,
        "com.unity3d.ads:unity-ads" to MediationNetwork.UNITYADS,
        "com.vungle:vungle-ads" to MediationNetwork.VUNGLE
    )
}
