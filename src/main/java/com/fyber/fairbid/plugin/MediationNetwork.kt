package com.fyber.fairbid.plugin

/**
 * The networks whose SDKs get ad-transparency hooks. [canonicalName] names the network's field in
 * InjectionStatus; both names are what `-PfailIfInjectionProblemWithNetwork` is compared with,
 * ignoring case.
 */
enum class MediationNetwork(val canonicalName: String, val tpnName: String) {
    APPLOVIN("applovin", "AppLovin"),
    CHARTBOOST("chartboost", "Chartboost"),
    IRONSOURCE("ironsource", "IronSource"),
    MINTEGRAL("mintegral", "Mintegral"),
    PANGLE("pangle", "Pangle"),
    UNITYADS("unityads", "UnityAds"),
    VUNGLE("vungle", "Vungle")
}
