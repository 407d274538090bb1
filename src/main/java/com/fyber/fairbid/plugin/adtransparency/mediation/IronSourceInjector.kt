/*
 * Rewrites ironSource SDK classes in a Javassist pool so that interceptor calls run inside
 * selected SDK methods. transform scans every jar entry in the controller package and sends each
 * WebView subclass to transformWebControllerRelatedClasses and every other class to
 * transformMessageHandler. It gathers the changed classes in one set, which also stops a class
 * from being handled twice. The size of that set then decides the flag returned by
 * isNetworkFullyTransformed.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import java.util.concurrent.atomic.AtomicBoolean
import javassist.ClassPool
import javassist.CtClass

class IronSourceInjector(
    logger: (message: String, LogLevel) -> Unit,
) : Injector(logger) {

    override fun getNetwork() = MediationNetwork.IRONSOURCE

    private fun transformMessageHandler(ctClass: CtClass): CtClass? {
        val methods = ctClass.declaredMethods
            .filter { it.name == "messageHandler" }

        methods.forEach { method ->
            val className = ctClass.name

            method.insertBefore("""
                {
                    com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.javascriptMessage("$className", "${method.name}", @1, @2);
                }
                """.trimIndent().toJavassist())
        }

        return if (methods.isEmpty()) null else ctClass
    }

    /**
     * Runs the given lambda and returns its result; it wraps the deferred nested-class edits
     * below.
     */
    fun transformOp(ex: () -> CtClass?) = ex()

    /**
     * Queues the nested-class edits as lambdas instead of applying them at once, so nothing is
     * changed unless the candidate qualifies. For example, one WebViewClient subclass with
     * onPageFinished plus one other nested class with onShowInterstitialSuccess gives two queued
     * edits, so the controller qualifies and the returned set holds three classes. With fewer than
     * two queued edits, it returns an empty set and nothing is modified.
     */
    private fun transformWebControllerRelatedClasses(
        tentativeWebController: CtClass,
        pool: ClassPool,
    ): MutableSet<CtClass> {

        val webViewClient = pool.get("android.webkit.WebViewClient")
        val transforms: MutableList<() -> CtClass?> = mutableListOf()
        val classesToTransform = mutableSetOf<CtClass>()

        // Nested WebViewClient subclasses get the onPageFinished hook, the other nested classes the show-success hook
        tentativeWebController.nestedClasses.forEach { innerCtClass ->
            if (innerCtClass.subclassOf(webViewClient)) {
                // Only the first declared onPageFinished is hooked, even if the class declares
                // overloads.
                val onPageFinished = innerCtClass.declaredMethods
                    .firstOrNull { it.name == "onPageFinished" }
                if (onPageFinished != null) {
                    transforms.add {
                        transformOp {
                            onPageFinished.insertBefore("""
                            {
                                com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.onPageFinished("${innerCtClass.name}", "${onPageFinished.name}", @1, @2);
                            }
                            """.trimIndent().toJavassist())

                            innerCtClass
                        }
                    }

                }
            } else {
                innerCtClass.declaredMethods.filter { it.name == "onShowInterstitialSuccess" }.forEach { method ->
                    transforms.add {
                        transformOp {
                            val className = innerCtClass.name

                            method.insertBefore("""
                            {
                                com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.javascriptInterface("$className", "${method.name}", @1, a);
                            }
                            """.trimIndent().toJavassist())

                            innerCtClass
                        }
                    }
                }
            }
        }


        // The web controller itself is only transformed once at least two nested-class hooks were found
        if (transforms.size >= 2) {
            // insertAfter adds the FairBidBridge JavaScript interface at the end of every
            // constructor, so each instance is registered however it is built.
            tentativeWebController.declaredConstructors.forEach { ctor ->
                ctor.insertAfter("""
                    {
                        this.addJavascriptInterface(new com.fyber.fairbid.adtransparency.interceptors.Interceptor.LoadListener(), "FairBidBridge");
                    }
                    """.trimIndent().toJavassist())
            }

            // Only methods with exactly one parameter reported as String, and whose return type is
            // CtClass.voidType, receive the injectJavascript hook.
            tentativeWebController.declaredMethods.forEach { method ->
                if (
                    method.parameterTypes.count() == 1 &&
                    method.parameterTypes.first().simpleName == "String" &&
                    method.returnType == CtClass.voidType
                ) {
                    val className = tentativeWebController.name
                    method.insertBefore(""" 
                {
                    com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.injectJavascript("$className", "${method.name}", @1);
                }
                """.trimIndent().toJavassist())
                }
            }

            // The set removes duplicates, because queued edits on the same nested class all return
            // that same class.
            classesToTransform.add(tentativeWebController)

            // The queued edits run only here, after the controller itself has been changed; a null
            // result is skipped.
            transforms.forEach {
                it()?.let { newClass -> classesToTransform.add(newClass) }
            }

        }

        return classesToTransform
    }

    /**
     * No class names are declared up front; transform finds its targets by scanning
     * allClassesInJar.
     */
    override fun getClassesToTransform(): Set<String> = setOf()

    /**
     * Stays false until a transform call finishes, and each later call overwrites it.
     */
    private val fullyTransformed = AtomicBoolean()

    override fun isNetworkFullyTransformed(): Boolean = fullyTransformed.get()

    override fun transform(
        pool: ClassPool,
        allClassesInJar: List<String>,
    ): List<CtClass> {

        val allTransformedClasses = mutableSetOf<CtClass>()

        val webView = pool.get("android.webkit.WebView")

        allClassesInJar
            .filter {
                it.contains("com.ironsource.sdk.controller")
            }
            .map {
                // For example, "com.ironsource.sdk.controller.X.class" becomes
                // "com.ironsource.sdk.controller.X"; a name without ".class" is kept whole.
                it.substringBefore(".class")
            }
            .forEach { jarClass ->
                val ctClass = pool.get(jarClass)
                // Javassist cannot modify a frozen class, so it is only logged and skipped.
                if (ctClass.isFrozen) {
                    logger("IronSourceInjector - Cannot inject - '${ctClass.name}' is frozen", LogLevel.INFO)
                } else {

                    // Skips a class already collected, for example a nested class that an earlier
                    // web-controller pass already hooked.
                    if (!allTransformedClasses.contains(ctClass)) {
                        if (ctClass.subclassOf(webView)) {
                            allTransformedClasses.addAll(
                                transformWebControllerRelatedClasses(ctClass, pool)
                            )
                        } else {
                            transformMessageHandler(ctClass)?.let { newClass ->
                                allTransformedClasses.add(newClass)
                            }
                        }
                    }
                }

            }

        // Exactly four transformed classes count as a complete injection
        fullyTransformed.set(allTransformedClasses.size == 4)
        // The flag has just been set, so this warns whenever the count was not exactly four.
        if (!isNetworkFullyTransformed()) {
            logger("IronSourceInjector - Not all classes were transformed", LogLevel.WARN)
        }
        return allTransformedClasses.toList()
    }
}
