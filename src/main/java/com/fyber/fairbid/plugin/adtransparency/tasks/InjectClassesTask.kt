/*
 * Merges every incoming jar and class directory into one output jar, rewriting the classes of jars
 * that belong to a known mediation network along the way. Each incoming jar goes to the first
 * injector whose network info says it should be processed. That injector edits the classes through
 * a Javassist pool built from the Android, jar and directory classpaths, and the rewritten classes
 * replace the originals in a temporary copy of the jar. Other jars are copied unchanged, with
 * entry names deduplicated through includedEntries. After all inputs are written, a generated
 * status class records each injector's result and the versions, and a project property can then
 * fail the build for one network.
 */
package com.fyber.fairbid.plugin.adtransparency.tasks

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
import com.fyber.fairbid.plugin.adtransparency.utils.Helpers
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.addClasses
import com.fyber.fairbid.plugin.adtransparency.utils.asClassFileName
import com.fyber.fairbid.plugin.adtransparency.utils.getListOfClasses
import com.fyber.fairbid.plugin.adtransparency.utils.shouldProcess

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

import javassist.CannotCompileException
import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.Modifier
import javassist.NotFoundException
import javassist.bytecode.ClassFile

import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Fully qualified name of the generated status class; it becomes the jar entry
 * "com/fyber/fairbid/InjectionStatus.class" when written.
 */
const val INJECTION_STATUS_CLASS = "com.fyber.fairbid.InjectionStatus"

abstract class InjectClassesTask : DefaultTask() {

    /**
     * The single jar that every input is merged into; it is opened with FileOutputStream, so any
     * existing file is overwritten.
     */
    @get:OutputFile
    abstract val destination: RegularFileProperty

    @get:Input
    abstract val tpnInfoCollector: Property<TpnInfoCollector>

    /**
     * Used twice: first as Javassist classpath entries, then as the list of jars to copy or
     * transform into the destination.
     */
    @get:InputFiles
    abstract val allIncomingJars: ListProperty<RegularFile>

    /**
     * Also used twice: as classpath entries, and as the source of loose .class files copied into
     * the destination after all jars.
     */
    @get:InputFiles
    abstract val allDirectories: ListProperty<Directory>

    @get:Input
    abstract val currentFairBidVersion: Property<String>

    @get:Input
    abstract val agpVersion: Property<String>

    /**
     * Plain path strings appended to the class pool before any incoming jar, so transformers can
     * resolve platform classes.
     */
    @get:Input
    abstract val androidJars: ListProperty<String>

    /**
     * Maps the plugin's LogLevel onto the matching Gradle logger method; it is handed to every
     * injector so their output goes through this project's logger.
     */
    private val logger : (String, LogLevel) -> Unit = { message, level ->
        when (level) {
            LogLevel.ERROR -> project.logger.error(message)
            LogLevel.WARN -> project.logger.warn(message)
            LogLevel.QUIET -> project.logger.quiet(message)
            LogLevel.LIFECYCLE -> project.logger.lifecycle(message)
            LogLevel.INFO -> project.logger.info(message)
            LogLevel.DEBUG -> project.logger.debug(message)
        }
    }

    /**
     * setOf keeps insertion order, so when several networks match a jar the one listed first wins.
     * The same injector instances are queried afterwards for isNetworkFullyTransformed, so their
     * state after processing feeds the status class and the final check.
     */
    private val transformers : Set<Pair<MediationNetwork, Injector>> = setOf(
        Pair(MediationNetwork.APPLOVIN, AppLovinInjector(logger)),
        Pair(MediationNetwork.CHARTBOOST, ChartboostInjector(logger)),
        Pair(MediationNetwork.IRONSOURCE, IronSourceInjector(logger)),
        Pair(MediationNetwork.MINTEGRAL, MintegralInjector(logger)),
        Pair(MediationNetwork.UNITYADS, UnityAdsInjector(logger)),
        Pair(MediationNetwork.VUNGLE, VungleInjector(logger)),
        Pair(MediationNetwork.PANGLE, PangleInjector(logger))
    )

    /**
     * Throws for at most one network: the one whose canonicalName equals the
     * failIfInjectionProblemWithNetwork property, ignoring case (for example "applovin" matches
     * "AppLovin"), and only if it is not fully transformed. An unset property becomes the text
     * "null" via toString().
     */
    private fun checkInjectionFinalStatus() {
        transformers.forEach {
            val networkName = it.second.network.canonicalName

            val needsAction = !it.second.isNetworkFullyTransformed()

            if (project.findProperty("failIfInjectionProblemWithNetwork").toString()
                    .equals(networkName,true) && needsAction) {
                throw InjectionException("Error when injecting code - " +
                        "Network '$networkName' needs changes!")
            }

        }
    }

    /**
     * Copies entries of one jar into the output, skipping directory entries and anything under a
     * name starting with META-INF. A fresh JarEntry is built from the name alone, so only the
     * content is carried over, not the original entry's metadata.
     */
    private fun copyJar(jar: File, toJar : JarOutputStream) {
        JarFile(jar).use { zipFile ->
            zipFile.entries().asSequence().forEach {
                if (it.isDirectory) {
                    // Do nothing
                } else if (
                    !it.name.startsWith(
                        "META-INF"
                    )
                ) {
                    //here check if already included or not
                    if (!includedEntries.contains(it.name)){
                        includedEntries.add(it.name)

                        val jarEntry = JarEntry(it.name)
                        toJar.putNextEntry(jarEntry)
                        zipFile.getInputStream(it).use { inputStream ->
                            inputStream.copyTo(toJar)
                        }
                        toJar.closeEntry()
                    }
                }
            }
        }
    }

    /**
     * Names already written to the output, shared by every copyJar call; contains is a linear scan
     * of this list.
     */
    private val includedEntries = mutableListOf<String>()

    private fun generateControllingClass(outputStream: JarOutputStream, classPool: ClassPool) {
        try {
            project.logger.info("InjectClassesTask - Creating new controlling class…")

            // Neither an interface nor given a superclass, so Javassist makes java.lang.Object its
            // superclass.
            val classFile = ClassFile(false, INJECTION_STATUS_CLASS, null)

            val ctClass = classPool.makeClass(classFile, false)

            //remove the fields we might have by default
            ctClass.fields.forEach { field ->
                ctClass.removeField(field)
            }

            //add a field for each network that is being transformed
            transformers.forEach { entry ->
                val transformer = entry.second
                val network = transformer.network

                val field = CtField(
                    CtClass.booleanType,
                    network.canonicalName,
                    ctClass
                )
                field.modifiers = Modifier.PRIVATE or Modifier.STATIC
                // The initializer is the text "true" or "false" compiled as a Java expression, and
                // the field is named after the network's canonicalName, so that name must be a
                // legal Java identifier.
                ctClass.addField(field, "${transformer.isNetworkFullyTransformed()}")
            }

            val pluginVersionField = CtField(
                classPool.get("java.lang.String"),
                "pluginVersion",
                ctClass
            )
            pluginVersionField.modifiers = Modifier.PRIVATE or Modifier.STATIC
            // The version is wrapped in quotes to form a Java string literal; a quote inside it
            // would make compilation fail and end up in the catch below.
            ctClass.addField(pluginVersionField, "\"${currentFairBidVersion.get()}\"")

            //this is explicitly adding the installed AGP version that ran this process
            val agpVersionField = CtField(
                classPool.get("java.lang.String"),
                "agpVersion",
                ctClass
            )
            agpVersionField.modifiers = Modifier.PRIVATE or Modifier.STATIC
            ctClass.addField(agpVersionField, "\"${Helpers.sanitizeVersion(agpVersion.get())}\"")

            // Written after all jars and directories, so a class of the same name from an input is
            // never overwritten here.
            outputStream.putNextEntry(JarEntry(INJECTION_STATUS_CLASS.replace('.', '/') + ".class"))
            outputStream.write(ctClass.toBytecode())
            outputStream.closeEntry()

            project.logger.info("InjectClassesTask - Output for $INJECTION_STATUS_CLASS written")

        } catch (e: Exception) {
            project.logger.error("InjectClassesTask - There was an error creating " +
                    "InjectionStatus class:", e)
        }
    }

    /**
     * Fallback for a failed transformation: log, then copy the untouched input jar so its classes
     * still reach the output. Entries already written for this jar are skipped by copyJar. The
     * build fails only when the failIfInjectionProblem property equals the string "true", and the
     * thrown exception carries e.cause rather than e.
     */
    private fun handleException(
        e : Exception,
        jar: File,
        toJar : JarOutputStream,
        msg : String
    ) {
        project.logger.error(
            msg,
            e
        )

        copyJar(
            jar = jar,
            toJar = toJar
        )
        if (project.findProperty("failIfInjectionProblem") == "true") {
            throw InjectionException(
                "Error when injecting code",
                e.cause
            )
        }
    }

    @TaskAction
    fun taskAction() {
        // Resolved once, then queried per jar and per network inside the loop.
        val localTpnInfoCollector = tpnInfoCollector.get()

        // A pool of this run's own, not the JVM-wide default one, so no path or already modified
        // class of an earlier build in the same process stays in it.
        val classPool = ClassPool(true)

        project.logger.info("InjectClassesTask - Setting up class pool")

        // Add all the android default jars to the classpath
        androidJars.get().forEach {
            project.logger.info("InjectClassesTask - Inserting in classpath $it")
            classPool.appendClassPath(it)
        }

        allIncomingJars.get().forEach {
            project.logger.info("InjectClassesTask - Inserting in classpath ${it.asFile.absolutePath}")
            classPool.appendClassPath(it.asFile.absolutePath)
        }


        allDirectories.get().forEach {
            project.logger.info(
                "InjectClassesTask - Inserting in classpath ${it.asFile.absolutePath}"
            )
            classPool.appendClassPath(it.asFile.absolutePath)
        }

        // The jar stream is closed by use even when checkInjectionFinalStatus throws, so the
        // output jar is complete before the build fails.
        BufferedOutputStream(
            FileOutputStream(destination.get().asFile)
        ).run {
            JarOutputStream(this).use { outputStream ->
                allIncomingJars.get()
                    .mapNotNull { it.asFile }
                    .forEach { inputJar ->
                        project.logger.info("InjectClassesTask - Processing jar $inputJar")
                        // A jar that does not exist is neither copied nor reported as an error.
                        if (inputJar.exists()) {
                            try {
                                // The first network whose TPN info makes shouldProcess true for
                                // this jar; if none does, the jar is copied unchanged.
                                val transformer = transformers.firstOrNull {
                                    inputJar.shouldProcess(
                                        localTpnInfoCollector.getTpnInfoFor(
                                            it.first
                                        )
                                    )
                                }

                                if (transformer != null) {
                                    val (network, networkTransformer) = transformer
                                    project.logger.info(
                                        "InjectClassesTask - Found transformer for $network"
                                    )

                                    val classList = inputJar.getListOfClasses()

                                    // Keeps only transformed classes whose class-file name is
                                    // listed in this jar. For example, if A and B come back but
                                    // only A's file is in the jar, only A is replaced.
                                    val files = networkTransformer.transform(classPool, classList)
                                        .associateBy { it.asClassFileName() }
                                        .filterKeys { classList.contains(it) }

                                    // A copy of the jar with the transformed classes replaced is
                                    // what gets copied to the output; inputJar stays as it is.
                                    val modifiedJar = inputJar.copyTo(File(temporaryDir, inputJar.name), overwrite = true)
                                        .addClasses(files.values)

                                    copyJar(
                                        jar = modifiedJar,
                                        toJar = outputStream
                                    )

                                    project.logger.info(
                                        "InjectClassesTask - " +
                                                "Output for $network written to ${destination.get().asFile}"
                                    )
                                } else {
                                    copyJar(
                                        jar = inputJar,
                                        toJar = outputStream
                                    )
                                }
                            } catch (e: CannotCompileException) {
                                // Catch order goes from specific to general; the only difference
                                // between the three branches is the logged message.
                                handleException(
                                    e = e,
                                    jar = inputJar,
                                    toJar = outputStream,
                                    msg = "InjectClassesTask - " +
                                            "Error when injecting code - ${e.message}"
                                )
                            } catch (e: NotFoundException) {
                                handleException(
                                    e = e,
                                    jar = inputJar,
                                    toJar = outputStream,
                                    msg = "InjectClassesTask - " +
                                            "Error in the transformer when looking for a " +
                                            "class - ${e.message}"
                                )
                            } catch (e: Exception) {
                                handleException(
                                    e = e,
                                    jar = inputJar,
                                    toJar = outputStream,
                                    msg = "InjectClassesTask - " +
                                            "Error in the transformer - ${e.message}"
                                )
                            }
                        }
                    }

                // To handle directories containing .class files (existing classes)
                allDirectories.get()
                    .map { it.asFile }
                    .forEach { directory ->
                        directory.walk().forEach { file ->
                            if (file.isFile && file.name.endsWith(".class")) {
                                // Entry name is the file's path relative to the directory, for
                                // example /out/classes plus /out/classes/com/a/B.class gives
                                // "com/a/B.class".
                                val entryName = directory.toURI().relativize(file.toURI()).path
                                outputStream.putNextEntry(JarEntry(entryName))
                                file.inputStream().use { it.copyTo(outputStream) }
                                outputStream.closeEntry()
                            }
                        }
                    }

                // Runs after every jar is processed, so each injector's isNetworkFullyTransformed
                // reflects the whole run.
                generateControllingClass(outputStream, classPool)

                // Checked last, so a failure here comes after all output, including the status
                // class, has been written.
                checkInjectionFinalStatus()
            }
        }
    }
}
