package com.fyber.fairbid.example

import com.fyber.fairbid.plugin.FairBidPlugin
import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.TpnMappings
import com.fyber.fairbid.plugin.adtransparency.tasks.InjectClassesTask
import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.json.JSONObject

/**
 * The host's part around the plugin, as Gradle and AGP play it in an app's build: the app
 * project, its SDK artifacts in a repository, and what AGP hands the registered task. Android's
 * classes come from the android-all jar named by the `androidJar` system property.
 */
object PluginHost {
    val androidJar = File(System.getProperty("androidJar") ?: error("Set -DandroidJar to Android's classes jar"))
    const val SDK_VERSION = "1.0.0"

    init {
        // Gradle's module registry looks for these manifests on the class path.
        val modules = File(System.getProperty("java.io.tmpdir"), "gradle-module-manifests").apply { mkdirs() }
        val jars = listOf("base-annotations", "base-services", "core-api", "core", "dependency-management").map { module ->
            File(modules, "gradle-$module-7.6.jar").apply {
                JarOutputStream(outputStream()).use {
                    it.putNextEntry(JarEntry("gradle-$module-classpath.properties"))
                    it.write("projects=\nruntime=\n".toByteArray())
                }
            }
        }
        System.setProperty("java.class.path", (listOf(System.getProperty("java.class.path")) + jars).joinToString(File.pathSeparator))
    }

    /** `group:name` of the network's SDK artifact. */
    fun coordinates(network: MediationNetwork) = TpnMappings.packageToTpn.first { it.second == network }.first

    /** Compiles the stand-in SDK of [network] (stubs/sdk/<network>) into its artifact in [repo], Maven layout. */
    fun publishSdk(repo: File, network: MediationNetwork): File {
        val (group, name) = coordinates(network).split(':')
        val classes = Files.createTempDirectory(network.canonicalName).toFile()
        val sources = File("stubs/sdk/${network.canonicalName}").walk().filter { it.extension == "java" }.map { it.path }
        val orgJson = File(JSONObject::class.java.protectionDomain.codeSource.location.toURI())
        val status = ToolProvider.getSystemJavaCompiler().run(
            null, null, null, "-nowarn", "-d", classes.path, "-cp", "$androidJar${File.pathSeparator}$orgJson", *sources.toList().toTypedArray()
        )
        check(status == 0) { "The $network stand-in SDK did not compile" }
        val dir = File(repo, "${group.replace('.', '/')}/$name/$SDK_VERSION").apply { mkdirs() }
        File(dir, "$name-$SDK_VERSION.pom").writeText(
            """<project><modelVersion>4.0.0</modelVersion><groupId>$group</groupId><artifactId>$name</artifactId><version>$SDK_VERSION</version></project>"""
        )
        return jar(File(dir, "$name-$SDK_VERSION.jar"), classes)
    }

    fun jar(jar: File, classes: File): File {
        JarOutputStream(jar.outputStream()).use { out ->
            classes.walk().filter { it.isFile }.forEach {
                out.putNextEntry(JarEntry(it.relativeTo(classes).invariantSeparatorsPath))
                it.inputStream().use { input -> input.copyTo(out) }
            }
        }
        return jar
    }

    /**
     * An Android application with the plugin applied by its id, depending on [dependencies] from
     * [repo]; the app's runtime class path is resolved, as a build does, so that discovery runs.
     */
    fun androidApp(dir: File, repo: File, dependencies: List<String>, properties: Map<String, String> = emptyMap()): Project {
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        properties.forEach { (key, value) -> project.extensions.extraProperties.set(key, value) }
        project.plugins.apply("com.android.application")
        project.plugins.apply(FairBidPlugin.ID)
        project.repositories.maven { it.setUrl(repo) }
        val android = project.extensions.getByName("android") as com.android.build.gradle.AppExtension
        android.compileSdkVersion(33)
        android.namespace = "com.example.app"
        dependencies.forEach { project.dependencies.add("implementation", it) }
        (project as ProjectInternal).evaluate()
        project.configurations.getByName("releaseRuntimeClasspath").incoming.resolutionResult.allComponents
        return project
    }

    /**
     * Runs the variant's injection task on what AGP would hand it (its own copies of the
     * dependencies' jars, named as their artifacts), and returns the output jar.
     */
    fun inject(project: Project, variant: String, jars: List<File>, directories: List<File>): File {
        val task = project.tasks.getByName("inject${variant.replaceFirstChar { it.uppercase() }}FairBidClasses") as InjectClassesTask
        val output = File(project.buildDir, "$variant-classes.jar").apply { parentFile.mkdirs() }
        val copies = jars.map { it.copyTo(File(project.buildDir, "intermediates/${it.name}"), overwrite = true) }
        task.allIncomingJars.set(copies.map { project.layout.projectDirectory.file(it.absolutePath) })
        task.allDirectories.set(directories.map { project.layout.projectDirectory.dir(it.absolutePath) })
        task.destination.set(output)
        task.androidJars.set(listOf(androidJar.absolutePath))
        task.taskAction()
        return output
    }

    /** The classes of [jar] whose bytes differ in [output]. */
    fun changedClasses(jar: File, output: File): List<String> = JarFile(output).use { out ->
        JarFile(jar).use { sdk ->
            sdk.entries().toList().filter { it.name.endsWith(".class") }.filter {
                !sdk.getInputStream(it).readBytes().contentEquals(out.getInputStream(out.getEntry(it.name)).readBytes())
            }.map { it.name.removeSuffix(".class").replace('/', '.') }
        }
    }

    /** Each entry of [jar] with its bytes. */
    fun entries(jar: File) = JarFile(jar).use { file -> file.entries().toList().associate { it.name to file.getInputStream(it).readBytes().toList() } }

    /** The fields of the generated InjectionStatus class in [output]. */
    fun injectionStatus(output: File): Map<String, Any?> = URLClassLoader(arrayOf(output.toURI().toURL()), null).use { loader ->
        loader.loadClass("com.fyber.fairbid.InjectionStatus").declaredFields.associate { it.isAccessible = true; it.name to it.get(null) }
    }
}
