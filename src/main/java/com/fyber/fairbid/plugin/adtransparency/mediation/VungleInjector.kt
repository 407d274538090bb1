/*
 * Makes VungleWebClient.onPageFinished(WebView, String) begin by passing the class's advertisement
 * and placement fields to VungleInterceptor.processAd. transform checks that the class is in the
 * jar and not frozen, finds the method by name and parameter types, inserts the call, then records
 * the class both in the returned list and in transformedClasses. Each way the injection can fail
 * to happen is logged and yields an empty list instead of an exception.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass

/**
 * Code transformations required to support Vungle Ads SDK
 */
internal class VungleInjector(
    logger: (log: String, level: LogLevel) -> Unit
) : Injector(logger) {
    companion object {
        private const val vungleWebClient = "com.vungle.ads.internal.ui.VungleWebClient"
    }

    override fun getClassesToTransform() = setOf(
        vungleWebClient
    )

    override fun getNetwork() = MediationNetwork.VUNGLE

    override fun transform(
        pool: ClassPool,
        allClassesInJar: List<String>
    ): List<CtClass> {
        val classes = mutableListOf<CtClass>()
        if (allClassesInJar.any { it.startsWith(vungleWebClient) }) {
            val webViewApp = pool.get(vungleWebClient)
            if (!webViewApp.isFrozen) {
                // The second parameter is compared by simple name only, so java.lang.String
                // matches; if no method matches, the class stays unchanged.
                val method = webViewApp.declaredMethods.firstOrNull { it.name == "onPageFinished" && it.parameterTypes.size == 2 && it.parameterTypes[0].name == "android.webkit.WebView" && it.parameterTypes[1].simpleName == "String" }
                method?.apply {
                    // This call runs ahead of the original body. advertisement and placement are
                    // compiled against this class, so it must have fields with those names.
                    insertBefore("com.fyber.fairbid.adtransparency.interceptors.vungle.VungleInterceptor.INSTANCE.processAd(advertisement, placement);".toJavassist())
                    classes.add(webViewApp)
                    // Records the constant, which equals webViewApp.name because pool.get was
                    // called with that same name.
                    transformedClasses.add(vungleWebClient)
                } ?: run {
                    logger(
                        "${this::class.java.simpleName} - Cannot inject - 'onPageFinished' not found",
                        LogLevel.WARN
                    )
                }
            } else {
                logger(
                    "${this::class.java.simpleName} - Cannot inject - '${webViewApp.name}' is frozen",
                    LogLevel.INFO
                )
            }
        } else {
            logger(
                "${this::class.java.simpleName} - Cannot inject - '$vungleWebClient' class is not in the processed jar",
                LogLevel.WARN
            )
        }

        return classes
    }
}
