/*
 * Adds Mintegral interceptor hooks to two fixed SDK classes: the parseCampaignUnit method of the
 * campaign entity, and onCreate in the rewarded-video activity. The two targets are handled one
 * after the other in transform and do not depend on each other. For each target, the code first
 * checks that the class is in the jar, then skips it if it is frozen, and then looks for the
 * method by name or signature. Each success adds the class to the returned list and its name to
 * the inherited transformedClasses, and each failed step only logs.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass

class MintegralInjector(
    logger: (message: String, LogLevel) -> Unit
) : Injector(logger) {

    /**
     * These names serve three purposes: the pool lookups, the substring search over jar entries,
     * and the entries recorded in transformedClasses.
     */
    companion object {
        private const val mbRewardedVideoActivity = "com.mbridge.msdk.reward.player.MBRewardVideoActivity"
        private const val campaignUnit = "com.mbridge.msdk.foundation.entity.CampaignUnit"
    }

    override fun getNetwork() = MediationNetwork.MINTEGRAL

    override fun getClassesToTransform(): Set<String> =
        setOf(campaignUnit, mbRewardedVideoActivity)

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        val allTransformedClasses = mutableListOf<CtClass>()

        // Checking the jar entries first means pool.get is called only for a class that the
        // processed jar contains.
        val classFound = allClassesInJar
            .any { it.contains(campaignUnit) }

        if (classFound) {
            // Replaces the body of parseCampaignUnit(JSONObject, String) that returns a CampaignUnit
            val campaignUnitCtClass = pool.get(campaignUnit)

            if (campaignUnitCtClass.isFrozen) {
                logger("MintegralInjector - Cannot inject - '${campaignUnitCtClass.name}' is frozen", LogLevel.ERROR)
            } else {
                // The match uses simple parameter type names and a return type equal to the
                // CampaignUnit class itself, so an overload with a different signature is ignored.
                val parseCampaignUnit = campaignUnitCtClass.declaredMethods
                    .firstOrNull { method ->
                        method.name == "parseCampaignUnit" &&
                                method.parameterTypes.count() == 2 &&
                                method.parameterTypes[0].simpleName == "JSONObject" &&
                                method.parameterTypes[1].simpleName == "String" &&
                                method.returnType == campaignUnitCtClass
                    }

                parseCampaignUnit?.let { method ->
                    val className = campaignUnitCtClass.name
                    method.insertBefore(
                        """
                        {
                            com.fyber.fairbid.adtransparency.interceptors.mintegral.MintegralInterceptor.INSTANCE.parseCampaignUnit("$className", "${method.name}", @1, @2);
                        }
                        """.trimIndent().toJavassist())

                    // Records both the modified CtClass for the caller and its name for the base
                    // class.
                    allTransformedClasses.add(campaignUnitCtClass)
                    transformedClasses.add(campaignUnit)
                }
                    ?: run {
                        logger("MintegralInjector - Cannot inject - 'parseCampaignUnit' not found", LogLevel.WARN)
                    }
            }
        } else {
            logger(
                "MintegralInjector - Cannot inject - '$campaignUnit' class is not in the processed jar",
                LogLevel.WARN
            )
        }

        val rewardActivityClassFound = allClassesInJar
            .any { it.contains(mbRewardedVideoActivity) }

        if (rewardActivityClassFound) {
            // Adds the instance id to unit id mapping to the activity's onCreate

            val activity = pool.get(mbRewardedVideoActivity)

            if (activity.isFrozen) {
                logger("MintegralInjector - Cannot inject - '${activity.name}' is frozen", LogLevel.INFO)
            } else {

                // Takes the first declared method named onCreate, whatever its parameters are.
                val onCreateBundle = activity.declaredMethods.firstOrNull { it.name == "onCreate" }

                // insertAfter puts the mapping call at the end of onCreate; the injected code
                // picks which field supplies the second argument by testing r for null.
                onCreateBundle?.let { method ->
                    method.insertAfter(
                        """
                        if (this.r != null) {
                            com.fyber.fairbid.adtransparency.interceptors.mintegral.MintegralInterceptor.INSTANCE.addInstanceIdToUnitIdMapping(this.a, this.r.getEndScreenUrl());
                        } else {
                            com.fyber.fairbid.adtransparency.interceptors.mintegral.MintegralInterceptor.INSTANCE.addInstanceIdToUnitIdMapping(this.a, this.t);
                        }
                        """.trimIndent().toJavassist())

                    allTransformedClasses.add(activity)
                    transformedClasses.add(mbRewardedVideoActivity)

                } ?: run {
                    logger("MintegralInjector - Cannot inject - 'onCreate' not found", LogLevel.WARN)
                }
            }
        } else {
            logger(
                "MintegralInjector - Cannot inject - '$mbRewardedVideoActivity' class is not in the processed jar",
                LogLevel.WARN
            )
        }

        // The list holds zero, one or two classes, depending on how many of the two targets were
        // changed.
        return allTransformedClasses
    }
}
