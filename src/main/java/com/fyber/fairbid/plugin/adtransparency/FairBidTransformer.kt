/*
 * Runs as an Android build transform that copies every class directory and jar in the project,
 * subprojects and external libraries to the transform output, rewriting classes only in jars that
 * belong to a supported mediation network. One Javassist ClassPool gets the boot classpath plus
 * all referenced and direct inputs, and is shared by the injector chosen for each jar. An injector
 * returns the classes it changed, and those classes are written into the copied jar. After all
 * inputs are done, a generated class records for each network whether injection fully succeeded,
 * plus the plugin and sanitized AGP versions. Last, the build fails if the network named by the
 * failIfInjectionProblemWithNetwork property was not fully transformed.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.internal.pipeline.TransformManager
import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.exceptions.InjectionException
import com.fyber.fairbid.plugin.adtransparency.mediation.AppLovinInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.ChartboostInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.Injector
import com.fyber.fairbid.plugin.adtransparency.mediation.IronSourceInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.MintegralInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.PangleInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.UnityAdsInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.VungleInjector
import com.fyber.fairbid.plugin.adtransparency.tasks.INJECTION_STATUS_CLASS
import com.fyber.fairbid.plugin.adtransparency.utils.Helpers
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.addClasses
import com.fyber.fairbid.plugin.adtransparency.utils.asClassFileName
import com.fyber.fairbid.plugin.adtransparency.utils.getListOfClasses
import com.fyber.fairbid.plugin.adtransparency.utils.getMediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.shouldProcess
import java.io.File
import java.io.IOException
import javassist.CannotCompileException
import javassist.bytecode.ClassFile
import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.NotFoundException
import org.gradle.api.Project

internal class FairBidTransformer(
    private val project: Project,
    private val android: BaseExtension,
    private val tpnInfoCollector: TpnInfoCollector,
    private val currentFairBidVersion: String,
    private val agpVersion: String
) : Transform() {
    /**
     * Passed to every injector so their messages go through the Gradle project logger at the level
     * they pick.
     */
    private val logger: (message: String, logLevel: LogLevel) -> Unit = { message, logLevel ->
        when (logLevel){
            LogLevel.QUIET -> project.logger.quiet(message)
            LogLevel.ERROR -> project.logger.error(message)
            LogLevel.WARN -> project.logger.warn(message)
            LogLevel.LIFECYCLE -> project.logger.lifecycle(message)
            LogLevel.INFO -> project.logger.info(message)
            LogLevel.DEBUG -> project.logger.debug(message)
        }
    }
    override fun getInputTypes(): Set<QualifiedContent.ContentType> =
        TransformManager.CONTENT_JARS

    override fun getName(): String = "FairBidTransformer"

    /**
     * Project and subproject content is only read here, through referencedInputs, to fill the
     * class pool. It is not written to the output.
     */
    override fun getReferencedScopes(): MutableSet<in QualifiedContent.Scope> =
        mutableSetOf(QualifiedContent.Scope.PROJECT, QualifiedContent.Scope.SUB_PROJECTS)

    /**
     * With full-project scope this transform consumes those inputs, so each one must be copied to
     * the output below or it drops out of the build.
     */
    override fun getScopes(): MutableSet<in QualifiedContent.ScopeType> =
        TransformManager.SCOPE_FULL_PROJECT

    /**
     * Non-incremental, so every run clears all outputs and rebuilds them from scratch.
     */
    override fun isIncremental(): Boolean = false

    /**
     * Order matters: each jar goes to the first pair whose network's TPN info accepts it. Each
     * injector also keeps its isNetworkFullyTransformed result, which is read after all jars have
     * run.
     */
    private val transformers = setOf(
        MediationNetwork.APPLOVIN to AppLovinInjector(logger),
        MediationNetwork.CHARTBOOST to ChartboostInjector(logger),
        MediationNetwork.IRONSOURCE to IronSourceInjector(logger),
        MediationNetwork.MINTEGRAL to MintegralInjector(logger),
        MediationNetwork.UNITYADS to UnityAdsInjector(logger),
        MediationNetwork.VUNGLE to VungleInjector(logger),
        MediationNetwork.PANGLE to PangleInjector(logger),
    )

    /**
     * Fails only for a network that is not fully transformed and whose canonicalName equals the
     * property, ignoring letter case. A missing property turns into the string "null", so it
     * normally matches no network.
     */
    private fun checkInjectionFinalStatus() {
        transformers.forEach { (_, injector) ->
            val networkName = injector.network.canonicalName
            val shouldFail = !injector.isNetworkFullyTransformed && project.findProperty(
                "failIfInjectionProblemWithNetwork"
            ).toString()
                .equals(
                    networkName,
                    ignoreCase = true
                )

            if (shouldFail) {
                throw InjectionException("Error when injecting code - Network '$networkName' needs changes!")
            }
        }
    }

    @Suppress("NestedBlockDepth")
    override fun transform(transformInvocation: TransformInvocation) {
        // Both referenced and direct inputs are collected only to build the class path. Only
        // direct inputs are written to the output.
        val jarFiles = mutableListOf<File>()
        val directoryFiles = mutableListOf<File>()
        transformInvocation.referencedInputs.forEach {
            jarFiles.addAll(it.jarInputs.map { i -> i.file })
            directoryFiles.addAll(it.directoryInputs.map { i -> i.file })
        }
        transformInvocation.inputs.forEach {
            jarFiles.addAll(it.jarInputs.map { i -> i.file })
            directoryFiles.addAll(it.directoryInputs.map { i -> i.file })
        }
        // Clears outputs left by an earlier run, since the transform is non-incremental.
        transformInvocation.outputProvider.deleteAll()

        // The pool needs the boot classpath, all jars and all directories before any injector
        // runs, or class lookups fail with NotFoundException. It is this run's own, so no class
        // or path of an earlier build in the same process is reused.
        val pool = ClassPool(true)
        project.logger.info("$name - Setting up class pool")
        android.bootClasspath.forEach { file ->
            project.logger.info("$name - Inserting in classpath ${file.absolutePath}")
            pool.appendClassPath(file.absolutePath)
        }
        jarFiles.forEach { file ->
            project.logger.info("$name - Inserting in classpath ${file.absolutePath}")
            pool.appendClassPath(file.absolutePath)
        }
        directoryFiles.forEach { file ->
            project.logger.info("$name - Inserting in classpath ${file.absolutePath}")
            pool.appendClassPath(file.absolutePath)
        }

        // Each input's directories and jars run in parallel streams. These lambdas share the pool
        // and the injectors' state.
        transformInvocation.inputs.forEach { transform ->
            transform.directoryInputs.parallelStream().forEach { directoryInput ->
                project.logger.info("$name - Processing directory $directoryInput")
                val dest = transformInvocation.outputProvider.getContentLocation(
                    directoryInput.name,
                    directoryInput.contentTypes,
                    directoryInput.scopes,
                    Format.DIRECTORY
                )
                try {
                    // Directory classes are copied unchanged. The IOException is wrapped so it can
                    // leave the stream lambda, and it stops the transform.
                    directoryInput.file.copyRecursively(dest, overwrite = true)
                } catch (e: IOException) {
                    throw RuntimeException(e)
                }
            }

            transform.jarInputs.parallelStream().forEach { jarInput ->

                project.logger.info("$name - Processing jar $jarInput")

                val destination = transformInvocation.outputProvider.getContentLocation(
                    jarInput.name, jarInput.contentTypes, jarInput.scopes, Format.JAR
                )

                // Used only by handleException, which deletes whatever sits at this
                // directory-format location for the jar.
                val explodeDestination = transformInvocation.outputProvider.getContentLocation(
                    jarInput.name, jarInput.contentTypes, jarInput.scopes, Format.DIRECTORY
                )

                try {
                    // No match means the jar belongs to no supported network and is copied as it
                    // is.
                    val transformerPair = transformers.firstOrNull { (network, _) ->
                        jarInput.shouldProcess(tpnInfoCollector.getTpnInfoFor(network))
                    }

                    if (transformerPair != null) {
                        val (network, injector) = transformerPair
                        project.logger.info("$name - Found transformer for $network")

                        val fileList = jarInput.getListOfClasses()
                        val ctClasses = injector.transform(pool, fileList)
                        // Keys each returned class by its class file name. The filter drops any
                        // class whose file is not listed in this jar, so classes the injector
                        // loaded from other jars in the pool are not written into this one.
                        val ctClassesFileNameMap = ctClasses.associateBy { it.asClassFileName() }
                            .filter { fileList.contains(it.key) }

                        if (ctClassesFileNameMap.isNotEmpty()) {
                            project.logger.info("$name - The $network jar contains classes that should be transformed")
                            // The copy is rewritten, so the input jar stays as it is.
                            jarInput.file.copyTo(destination, overwrite = true)
                            // Adds the rewritten classes to the fresh copy at destination.
                            destination.addClasses(ctClassesFileNameMap.values)
                            project.logger.info("$name - Output for $network written to $destination")
                        } else {
                            project.logger.info("$name - The $network jar does not contain any class that should be transformed")
                            jarInput.file.copyTo(destination, overwrite = true)
                        }
                    } else {
                        jarInput.file.copyTo(destination, overwrite = true)
                    }
                } catch (e: CannotCompileException) {
                    // Each catch falls back to the untouched jar. The build fails only if this
                    // jar's network is the one named by the property.
                    handleException(
                        e,
                        explodeDestination,
                        jarInput,
                        destination,
                        "$name - Error when injecting code - ${e.message}"
                    )
                } catch (e: NotFoundException) {
                    handleException(
                        e,
                        explodeDestination,
                        jarInput,
                        destination,
                        "$name - Error in the transformer when looking for a class - ${e.message}"
                    )
                } catch (e: Exception) {
                    handleException(
                        e,
                        explodeDestination,
                        jarInput,
                        destination,
                        "$name - Error in the transformer - ${e.message}"
                    )
                }
            }
        }

        // This runs after every input's parallel streams have finished, so each injector's
        // isNetworkFullyTransformed reflects every jar of the project.
        generateControllingClass(transformInvocation, pool)

        // Throws exception if adapter code injection has failed
        checkInjectionFinalStatus()
    }

    /**
     * Builds a class named INJECTION_STATUS_CLASS from scratch and writes it to a "generated"
     * project-scoped directory output. It must run after all jars are processed, because it reads
     * each injector's final status.
     */
    private fun generateControllingClass(
        transformInvocation: TransformInvocation,
        pool: ClassPool
    ) {
        try {
            val explodeDestination = transformInvocation.outputProvider.getContentLocation(
                "generated",
                setOf(QualifiedContent.DefaultContentType.CLASSES),
                mutableSetOf(QualifiedContent.Scope.PROJECT),
                Format.DIRECTORY
            )
            project.logger.info("$name - Creating new controlling class…")
            val ctClassController = pool.makeClass(
                ClassFile(
                    false,
                    INJECTION_STATUS_CLASS,
                    null
                ),
                false
            )

            ctClassController.fields.forEach { field ->
                ctClassController.removeField(field)
            }

            // Adds one private static boolean per injector, named by its canonicalName. The
            // initializer is the source text "true" or "false", taken from
            // isNetworkFullyTransformed.
            transformers.forEach { (_, injector) ->
                val fairBidAdapterField = CtField(
                    CtClass.booleanType,
                    injector.network.canonicalName,
                    ctClassController
                )
                fairBidAdapterField.modifiers = javassist.Modifier.STATIC or javassist.Modifier.PRIVATE
                ctClassController.addField(
                    fairBidAdapterField,
                    injector.isNetworkFullyTransformed.toString()
                )
            }

            val pluginVersionField = CtField(
                pool["java.lang.String"],
                "pluginVersion",
                ctClassController
            )
            pluginVersionField.modifiers = javassist.Modifier.STATIC or javassist.Modifier.PRIVATE
            // The version is wrapped in quotes so Javassist compiles the initializer as a string
            // literal.
            ctClassController.addField(pluginVersionField, "\"$currentFairBidVersion\"")

            val agpVersionField = CtField(
                pool["java.lang.String"],
                "agpVersion",
                ctClassController
            )
            agpVersionField.modifiers = javassist.Modifier.STATIC or javassist.Modifier.PRIVATE
            ctClassController.addField(agpVersionField, "\"${Helpers.sanitizeVersion(agpVersion)}\"")

            // Writes the class file under the directory output, so it ships alongside the
            // transformed inputs.
            ctClassController.writeFile(explodeDestination.absolutePath)
            project.logger.info("$name - Output for $INJECTION_STATUS_CLASS written to $explodeDestination")
        } catch (e: Exception) {
            project.logger.error(
                "FairBidTransformer - There was an error creating InjectionStatus class:",
                e
            )
        }
    }

    /**
     * Gives a failed jar a usable output: it logs the error, clears this jar's directory output
     * and restores the original jar. It throws only when the jar's network matches the
     * failIfInjectionProblemWithNetwork property.
     */
    private fun handleException(
        e: Exception,
        explodeDestination: File, jarInput: JarInput,
        destination: File,
        message: String
    ) {
        project.logger.error(message, e)
        explodeDestination.deleteRecursively()
        // Overwrite is needed because the destination may already hold the copy made before
        // addClasses failed.
        jarInput.file.copyTo(destination, overwrite = true)
        // When the jar maps to no network, this is null. Comparing against a null tpnName is
        // false, so no exception is thrown.
        val mediationNetwork = jarInput.getMediationNetwork(tpnInfoCollector)

        // This compares against tpnName, while checkInjectionFinalStatus compares against
        // canonicalName. A property value must match the name used at each place to trigger that
        // place's failure.
        if (project.findProperty("failIfInjectionProblemWithNetwork").toString()
                .equals(mediationNetwork?.tpnName, ignoreCase = true)
        ) {
            throw InjectionException("Error when injecting code", e.cause)
        }
    }
}
