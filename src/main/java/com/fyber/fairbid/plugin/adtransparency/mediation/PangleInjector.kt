/*
 * Adds bytecode to Pangle SDK classes so that showing an interstitial or rewarded ad first hands
 * ad data to PangleInterceptor.capture. transform runs three independent steps: it adds getAds and
 * getJson to adMetadataClassA, adds getAdSlot to adMetadataClassU, then rewrites show(Activity) in
 * jar classes under com.bytedance.sdk.openadsdk.b.m that extend PAGInterstitialAd or
 * PAGRewardedAd. The code injected into show calls those added accessors, so it can only work at
 * runtime if the first two steps also succeeded. Each step logs and carries on when its class is
 * absent or frozen, and each changed class is recorded in transformedClasses and returned.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass
import javassist.CtNewMethod

/**
 * Code transformations required to support Pangle
 */
internal class PangleInjector(
    logger: (log: String, level: LogLevel) -> Unit
) : Injector(logger) {
    companion object {
        private const val adMetadataClassU = "com.bytedance.sdk.openadsdk.core.f0.u"
        private const val adMetadataClassA = "com.bytedance.sdk.openadsdk.core.f0.a"

        /**
         * getClassesToTransform lists these two, but transform never uses them; it picks show
         * classes by superclass instead.
         */
        private const val interstitialAd = "com.bytedance.sdk.openadsdk.b.m.f"
        private const val rewardedAd = "com.bytedance.sdk.openadsdk.b.m.h"
        /**
         * A class counts as interstitial or rewarded by whether it subclasses one of these public
         * base classes.
         */
        private const val pagInterstitialAd = "com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd"
        private const val pagRewardedAd = "com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd"
    }

    override fun getClassesToTransform() = setOf(
        adMetadataClassU,
        adMetadataClassA,
        rewardedAd,
        interstitialAd
    )

    override fun getNetwork() = MediationNetwork.PANGLE

    override fun transform(
        pool: ClassPool,
        allClassesInJar: List<String>
    ): List<CtClass> {
        // A set, so the returned list holds each changed class once even if more than one step
        // adds it.
        val classes = mutableSetOf<CtClass>()

        // A prefix test on jar entry names, so 'com.bytedance.sdk.openadsdk.core.f0.a.class'
        // passes it; pool.get below still loads the exact class name.
        if (allClassesInJar.any { it.startsWith(adMetadataClassA) }) {
            val adMetadataA = pool.get(adMetadataClassA)
            // Javassist refuses to change a frozen class, one already written out, so it is only
            // logged.
            if (!adMetadataA.isFrozen) {
                // The source is compiled in the context of adMetadataA, so d and k() must resolve
                // to its own members or make throws CannotCompileException out of transform.
                adMetadataA.addMethod(
                    CtNewMethod.make(
                        /* src = */ "public java.util.List getAds() { return d; }",
                        /* declaring = */ adMetadataA
                    )
                )

                adMetadataA.addMethod(
                    CtNewMethod.make(
                        /* src = */ "public java.lang.String getJson() { return k().toString(); }",
                        /* declaring = */ adMetadataA
                    )
                )

                classes.add(adMetadataA)
            } else {
                logger(
                    "${this::class.java.simpleName} - Cannot inject - '${adMetadataA.name}' is frozen",
                    LogLevel.INFO
                )
            }
        } else {
            logger(
                "${this::class.java.simpleName} - Cannot inject - '$adMetadataClassA' class is not in the processed jar",
                LogLevel.WARN
            )
        }

        // Same steps as above for adMetadataClassU, which gets one accessor.
        if (allClassesInJar.any { it.startsWith(adMetadataClassU) }) {
            val adMetadataU = pool.get(adMetadataClassU)
            if (!adMetadataU.isFrozen) {
                // The injected show code casts the first element of getAds() to this class and
                // calls getAdSlot().getCodeId() on it.
                adMetadataU.addMethod(
                    CtNewMethod.make(
                        /* src = */ "public com.bytedance.sdk.openadsdk.AdSlot getAdSlot() { return b0; }",
                        /* declaring = */ adMetadataU
                    )
                )
                classes.add(adMetadataU)
            } else {
                logger(
                    "${this::class.java.simpleName} - Cannot inject - '${adMetadataU.name}' is frozen",
                    LogLevel.INFO
                )
            }
        } else {
            logger(
                "${this::class.java.simpleName} - Cannot inject - '$adMetadataClassU' class is not in the processed jar",
                LogLevel.WARN
            )
        }

        if (allClassesInJar.any { it.startsWith(pagInterstitialAd) || it.startsWith(pagRewardedAd) }) {
            // Only one of the two base classes may be present, so a missing one is tolerated
            val interstitialPangleClass = pool.getOrNull(pagInterstitialAd)
            val rewardedPangleClass = pool.getOrNull(pagRewardedAd)

            // Example: 'com.bytedance.sdk.openadsdk.b.m.h.class' becomes
            // 'com.bytedance.sdk.openadsdk.b.m.h' for pool.get; the contains test also takes
            // nested packages and inner classes.
            allClassesInJar
                .filter { it.contains("com.bytedance.sdk.openadsdk.b.m") }
                .map {
                    it.substringBeforeLast(
                        ".class"
                    )
                }.forEach { name ->
                    val pangleClass = pool.get(name)
                    if (!pangleClass.isFrozen) {
                        // when takes only the first matching branch, so a class rewritten as
                        // interstitial is never also rewritten as rewarded; a class matching
                        // neither is left out.
                        when {
                            pangleClass.subclassOf(interstitialPangleClass) -> {
                                classes.addAll(
                                    pangleClass.transformOp(
                                        adType = "interstitial"
                                    )
                                )
                            }

                            pangleClass.subclassOf(rewardedPangleClass) -> {
                                classes.addAll(
                                    pangleClass.transformOp(
                                        adType = "rewarded"
                                    )
                                )
                            }
                        }
                    } else {
                        logger(
                            "${this::class.java.simpleName} - Cannot inject - '${pangleClass.name}' is frozen",
                            LogLevel.INFO
                        )
                    }
                }
        } else {
            logger(
                "${this::class.java.simpleName} - Cannot inject - Rewarded or Interstitial classes not found",
                LogLevel.INFO
            )
        }

        // Recording happens only here, after all steps, so an exception thrown partway leaves
        // transformedClasses untouched for this run.
        classes.forEach {
            transformedClasses.add(it.name)
        }

        return classes.toList()
    }

    /**
     * Searches declaredMethods, so a show(Activity) that is only inherited is not found; without a
     * match the returned set is empty and the class is not reported as changed.
     */
    private fun CtClass.transformOp(adType: String): Set<CtClass> =
        mutableSetOf<CtClass>().also { classes ->
            val showMethod = declaredMethods
                .find { ctMethod ->
                    ctMethod.name == "show" && ctMethod.parameterTypes.size == 1 &&
                        ctMethod.parameterTypes[0].name == "android.app.Activity"
                }

            showMethod?.apply {
                // insertBefore runs the capture ahead of the original body, which still shows the
                // ad. The catch swallows any failure of the lookup, such as an empty list at
                // get(0), so it never propagates out of show. adType is pasted into the source as
                // a string literal.
                insertBefore(
                    """
                    |{
                    |                        try {
                    |                       // b field is com.bytedance.sdk.openadsdk.core.f0.a
                    |                       com.bytedance.sdk.openadsdk.core.f0.u adMetadataU = (com.bytedance.sdk.openadsdk.core.f0.u)b.getAds().get(0);
                    |                       com.fyber.fairbid.adtransparency.interceptors.pangle.PangleInterceptor.INSTANCE.capture(adMetadataU.getAdSlot().getCodeId(), "$adType", b.getJson());
                    |                       } catch (Exception ignore) {}
                    |                    }
                    """.trimMargin().toJavassist()
                )
                // this@transformOp is the CtClass receiver; a plain this inside apply would be the
                // CtMethod.
                classes.add(this@transformOp)
            }
        }
}
