/*
 * Patches the show methods of Chartboost's Rewarded and Interstitial classes so that, on entry,
 * each passes its ad type and load parameters to ChartboostInterceptor. transform handles the two
 * classes in two independent blocks with the same checks: the class is in the jar, is not frozen
 * and declares a 'show' method. A failed check logs and skips only that class. The returned list
 * holds zero to two classes in rewarded-then-interstitial order, and each one is also recorded in
 * transformedClasses.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.CannotCompileException
import javassist.ClassPool
import javassist.CtClass
import javassist.NotFoundException

class ChartboostInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {
    @Throws(NotFoundException::class, CannotCompileException::class)
    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        val modifiedClasses = mutableListOf<CtClass>()
        // Substring test over the jar's class names. pool.get needs the exact name and throws
        // NotFoundException if the pool cannot find it, which ends transform before the
        // interstitial block runs.
        if (allClassesInJar.any { it.contains(rewardedClass) }) {
            val ctClass = pool.get(rewardedClass)
            if (ctClass.isFrozen) {
                logger("ChartboostInjector - Cannot inject - '${ctClass.name}' is frozen", LogLevel.INFO)
            } else {
                // Takes the first declared method named show, whatever its parameters. Inherited
                // methods are not searched.
                val methodToChange = ctClass.declaredMethods.firstOrNull { it.name == "show" }
                if (methodToChange == null) {
                    logger("ChartboostInjector - Cannot inject - 'show' not found", LogLevel.WARN)
                } else {
                    // Hands the load parameters held by the SDK's internal API object to the interceptor
                    methodToChange.insertBefore(
                        """
                        com.fyber.fairbid.adtransparency.interceptors.chartboost.ChartboostInterceptor.INSTANCE.processLoadParamsOnShow(
                            com.fyber.fairbid.internal.Constants.AdType.REWARDED,
                            ((com.chartboost.sdk.impl.i)(this.getApi().a.f)).i.a
                        );
                    """.trimIndent().toJavassist()
                    )

                    // This is reached only if insertBefore compiled the snippet. Javassist
                    // resolves the cast and field chain against the pool and throws
                    // CannotCompileException when they do not resolve.
                    modifiedClasses.add(ctClass)
                    transformedClasses.add(rewardedClass)
                }
            }
        } else {
            logger(
                "ChartboostInjector - Cannot inject - '$rewardedClass' class is not in the processed jar",
                LogLevel.WARN
            )
        }

        // Runs whether or not the rewarded block patched anything, so one class can be changed
        // without the other.
        if (allClassesInJar.any { it.contains(interstitialClass) }) {
            val ctClass = pool.get(interstitialClass)
            if (ctClass.isFrozen) {
                logger("ChartboostInjector - Cannot inject - '${ctClass.name}' is frozen", LogLevel.INFO)
            } else {
                val methodToChange = ctClass.declaredMethods.firstOrNull { it.name == "show" }
                if (methodToChange == null) {
                    logger("ChartboostInjector - Cannot inject - 'show' not found", LogLevel.WARN)
                } else {
                    // The snippet differs from the rewarded one only in passing
                    // AdType.INTERSTITIAL. It runs at the start of show, before the original body.
                    methodToChange.insertBefore(
                        """
                    com.fyber.fairbid.adtransparency.interceptors.chartboost.ChartboostInterceptor.INSTANCE.processLoadParamsOnShow(
                        com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL,
                        ((com.chartboost.sdk.impl.i)(this.getApi().a.f)).i.a
                    );
                    """.trimIndent().toJavassist()
                    )
                    modifiedClasses.add(ctClass)
                    transformedClasses.add(interstitialClass)
                }
            }
        } else {
            logger(
                "ChartboostInjector - Cannot inject - '$interstitialClass' class is not in the processed jar",
                LogLevel.WARN
            )
        }
        // Empty when neither class was patched.
        return modifiedClasses
    }

    /**
     * Lists both targets even when the jar holds only one of them.
     */
    override fun getClassesToTransform(): Set<String> = setOf(rewardedClass, interstitialClass)

    override fun getNetwork() = MediationNetwork.CHARTBOOST

    companion object {
        const val rewardedClass = "com.chartboost.sdk.ads.Rewarded"
        const val interstitialClass = "com.chartboost.sdk.ads.Interstitial"
    }
}
