/*
 * Patches an AppLovin SDK class so that, after its two-argument method 'a' returns, any
 * AppLovinAdImpl argument has its original full response passed to AppLovinInterceptor. transform
 * checks in turn that the class is in the jar, that it is not frozen and that the method exists.
 * The first failed check is logged and an empty list is returned. On success it returns the one
 * changed class and records its name in transformedClasses.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.CannotCompileException
import javassist.ClassPool
import javassist.CtClass
import javassist.NotFoundException

class AppLovinInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {
    @Throws(NotFoundException::class, CannotCompileException::class)
    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        val modifiedClasses = mutableListOf<CtClass>()
        // Presence is a substring test over the jar's class names. pool.get then looks up the
        // exact name and throws NotFoundException if the pool lacks it.
        if (allClassesInJar.any { it.contains(adCallbackDispatcher) }) {
            val ctClass = pool.get(adCallbackDispatcher)
            // Javassist refuses edits to a frozen class, so this case is logged at INFO and
            // skipped rather than thrown.
            if (ctClass.isFrozen) {
                logger(
                    "AppLovinInjector - Cannot inject - '${ctClass.name}' is frozen",
                    LogLevel.INFO
                )
            } else {
                // The match uses both the name and the exact parameter type names, because a name
                // alone could match several overloads. Only methods declared on this class are
                // searched, not inherited ones.
                val methodToChange = ctClass.declaredMethods
                    .firstOrNull {
                        it.name == "a"
                                && it.parameterTypes.size == 2
                                && it.parameterTypes[0].name == "com.applovin.sdk.AppLovinAdDisplayListener"
                                && it.parameterTypes[1].name == "com.applovin.sdk.AppLovinAd"
                    }
                // With no match the class stays unchanged. Otherwise the inserted code runs at
                // each normal return of 'a' and ignores ads that are not AppLovinAdImpl.
                if (methodToChange == null) {
                    logger("AppLovinInjector - Cannot inject - 'a' not found", LogLevel.WARN)
                } else {
                    // @2 is the ad argument of the dispatcher method
                    methodToChange.insertAfter(
                        """
                        if (@2 instanceof com.applovin.impl.sdk.ad.AppLovinAdImpl) {
                            com.applovin.impl.sdk.ad.AppLovinAdImpl castAd = (com.applovin.impl.sdk.ad.AppLovinAdImpl) @2;
                            org.json.JSONObject fullResponse = castAd.getOriginalFullResponse();
                            com.fyber.fairbid.adtransparency.interceptors.applovin.AppLovinInterceptor.INSTANCE.processAd(fullResponse);
                        }
                    """.trimIndent().toJavassist()
                    )
                    // This is reached only if insertAfter compiled the snippet. A compile failure
                    // throws CannotCompileException out of transform first.
                    modifiedClasses.add(ctClass)
                    transformedClasses.add(adCallbackDispatcher)
                }
            }
        } else {
            logger(
                "AppLovinInjector - Cannot inject - '$adCallbackDispatcher' class is not in the processed jar",
                LogLevel.WARN
            )
        }

        return modifiedClasses
    }

    /**
     * Names the same single class that transform can patch.
     */
    override fun getClassesToTransform(): Set<String> = setOf(adCallbackDispatcher)

    override fun getNetwork() = MediationNetwork.APPLOVIN

    companion object {
        private const val adCallbackDispatcher = "com.applovin.impl.sdk.utils.o"
    }
}
