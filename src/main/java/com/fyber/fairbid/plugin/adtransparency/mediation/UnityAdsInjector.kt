/*
 * Adds a call to UnityAdsInterceptor.captureEvent at the start of one method in each matching
 * Unity Ads webview class, passing along that method's three arguments. transform scans every jar
 * class whose name contains com.unity3d.services.core.webview, rewrites the first concrete method
 * taking (Enum, Enum, Object[]) in each non-frozen one, and records it in transformedClasses.
 * Because getClassesToTransform is empty, success is judged by isNetworkFullyTransformed, which
 * only asks that at least one class was changed.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass
import javassist.Modifier

/**
 * Code transformations required to support Unity Ads
 */
internal class UnityAdsInjector(
    logger: (log: String, level: LogLevel) -> Unit
) : Injector(logger) {
    override fun getClassesToTransform() = emptySet<String>()

    override fun getNetwork() = MediationNetwork.UNITYADS

    override fun isNetworkFullyTransformed() = transformedClasses.isNotEmpty()

    override fun transform(
        pool: ClassPool,
        allClassesInJar: List<String>
    ): List<CtClass> {
        val classes = mutableListOf<CtClass>()
        // Classes without a matching method are skipped silently; only frozen ones are logged.
        allClassesInJar.filter { it.contains("com.unity3d.services.core.webview") }
            .map { it.substringBeforeLast(".class") }
            .forEach { name ->
                val webViewApp = pool.get(name)
                if (!webViewApp.isFrozen) {
                    if (webViewApp.transformOp()) {
                        transformedClasses.add(webViewApp.name)
                        classes.add(webViewApp)
                    }
                } else {
                    logger(
                        "${this::class.java.simpleName} - Cannot inject - '${webViewApp.name}' is frozen",
                        LogLevel.INFO
                    )
                }
            }

        // Warns when no class was rewritten, for example when every candidate was frozen or none
        // had a matching method.
        if (!isNetworkFullyTransformed()) {
            logger(
                "${this::class.java.simpleName} - There are not transformed classes",
                LogLevel.WARN
            )
        }
        // Holds only the classes whose method was actually rewritten.
        return classes
    }

    /**
     * any stops at the first match, so at most one method per class is rewritten. Abstract methods
     * are skipped because they have no body to add the capture to.
     */
    private val transformOp: CtClass.() -> Boolean = {
        declaredMethods.any { ctMethod ->
            if (ctMethod.parameterTypes?.size == 3 &&
                ctMethod.parameterTypes[0].name == "java.lang.Enum" &&
                ctMethod.parameterTypes[1].name == "java.lang.Enum" &&
                ctMethod.parameterTypes[2].name == "java.lang.Object[]" &&
                !Modifier.isAbstract(ctMethod.modifiers)
            ) {
                // @1, @2 and @3 are Javassist's names for the method's first, second and third
                // arguments, passed on unchanged.
                ctMethod.insertBefore(
                    """
                        |{
                        |   com.fyber.fairbid.adtransparency.interceptors.unityads.UnityAdsInterceptor.INSTANCE.captureEvent(@1, @2, @3);
                        |}
                        """.trimMargin().toJavassist()
                )
                true
            } else {
                false
            }
        }
    }
}
