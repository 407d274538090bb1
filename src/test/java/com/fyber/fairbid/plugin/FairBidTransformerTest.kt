/*
 * Drives FairBidTransformer.transform through java.lang.reflect.Proxy implementations of the
 * Transform API types, each answering a call by looking up the method name. Outputs land under
 * out, named by the output provider, and the InjectionStatus class goes to out/generated. The
 * tests cover copying and transforming inputs, failing on a network that wasn't fully transformed,
 * and repeated runs in one process.
 */
package com.fyber.fairbid.plugin

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.internal.tasks.factory.BootClasspathConfig
import com.fyber.fairbid.example.PluginHost
import com.fyber.fairbid.plugin.adtransparency.FairBidTransformer
import com.fyber.fairbid.plugin.adtransparency.exceptions.InjectionException
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

/** The legacy Transform API path, with the host's part (AGP's invocation and SDK) given by the test. */
class FairBidTransformerTest {
    private val work = Files.createTempDirectory("transform").toFile()
    private val out = File(work, "out")

    /**
     * Every call on the proxy goes to answer with its method name and arguments, or an empty array
     * when there are none; a name missing from an answer's map gives null.
     */
    private inline fun <reified T> fake(noinline answer: (String, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, method, args -> answer(method.name, args ?: emptyArray()) } as T

    /**
     * The name is what the transformer matches against the collector; the file is the jar it
     * reads.
     */
    private fun jarInput(name: String, file: File): JarInput = fake { method, _ ->
        mapOf("getName" to name, "getFile" to file, "getContentTypes" to emptySet<Any>(), "getScopes" to emptySet<Any>())[method]
    }

    /**
     * Each list in inputJars becomes one TransformInput that also carries the same directory
     * input, so two lists hand the directory over twice.
     */
    private fun transform(properties: Map<String, String>, directory: File, vararg inputJars: List<JarInput>) {
        val project = PluginHost.androidApp(File(work, "app"), File(work, "repo"), emptyList(), properties)
        val android = project.extensions.getByType(BaseExtension::class.java)
        // Android's classes, as the SDK would give them
        BaseExtension::class.java.getDeclaredField("bootClasspathConfig").apply { isAccessible = true }.set(android, fake<BootClasspathConfig> { _, _ ->
            project.provider { listOf(project.layout.projectDirectory.file(PluginHost.androidJar.absolutePath)) }
        })
        // Only AppLovin is in the collector, so only a jar named by its coordinates is transformed
        // and any other is copied.
        val collector = TpnInfoCollector().apply { add(MediationNetwork.APPLOVIN, TpnInfoCollector.TpnInfo("com.applovin", "applovin-sdk", PluginHost.SDK_VERSION)) }
        val directoryInput: DirectoryInput = fake { method, _ -> mapOf("getName" to "app", "getFile" to directory, "getContentTypes" to emptySet<Any>(), "getScopes" to emptySet<Any>())[method] }
        val inputs = inputJars.map { jars -> fake<TransformInput> { method, _ -> if (method == "getJarInputs") jars else listOf(directoryInput) } }
        // getContentLocation's first argument is the name and its fourth the format: the jar named
        // other goes to out/other.jar and the directory app to out/app, while a call without
        // arguments gives null.
        val outputProvider: TransformOutputProvider = fake { _, args -> args.firstOrNull()?.let { File(out, if (args[3] == Format.JAR) "$it.jar" else "$it") } }
        val invocation: TransformInvocation = fake { method, _ ->
            mapOf("getInputs" to inputs, "getReferencedInputs" to emptyList<TransformInput>(), "getOutputProvider" to outputProvider)[method]
        }
        // 1.2.3 and 7.4.2 come back as pluginVersion and agpVersion in the status.
        FairBidTransformer(project, android, collector, "1.2.3", "7.4.2").transform(invocation)
    }

    @Test
    fun directoriesAreCopiedMatchingJarsTransformedOthersCopiedAndTheStatusGenerated() {
        val sdk = PluginHost.publishSdk(File(work, "sdk"), MediationNetwork.APPLOVIN)
        val original = sdk.readBytes()
        val other = PluginHost.publishSdk(File(work, "other"), MediationNetwork.VUNGLE)
        File(work, "classes/com/example/Main.class").apply { parentFile.mkdirs(); writeText("main") }
        transform(emptyMap(), File(work, "classes"), listOf(jarInput("com.applovin:applovin-sdk:${PluginHost.SDK_VERSION}", sdk), jarInput("other", other)))

        // The directory's file is copied byte for byte, whatever its content.
        assertEquals("main", File(out, "app/com/example/Main.class").readText())
        // Transforming writes a new jar, and the input jar must keep its bytes.
        assertEquals(original.toList(), sdk.readBytes().toList())
        // Exactly one class differs between the input and output AppLovin jar.
        assertEquals(listOf("com.applovin.impl.sdk.utils.o"), PluginHost.changedClasses(sdk, File(out, "com.applovin:applovin-sdk:${PluginHost.SDK_VERSION}.jar")))
        // A jar matching no collected artifact is copied unchanged.
        assertEquals(other.readBytes().toList(), File(out, "other.jar").readBytes().toList())
        // Every network appears, true only for AppLovin, alongside both versions.
        val expected = MediationNetwork.values().associate { it.canonicalName to (it == MediationNetwork.APPLOVIN) } +
            mapOf("pluginVersion" to "1.2.3", "agpVersion" to "7.4.2")
        assertEquals(expected, PluginHost.injectionStatus(File(out, "generated")))
    }

    @Test
    fun failIfInjectionProblemWithNetworkFailsForANetworkNotFullyTransformed() {
        assertThrows(InjectionException::class.java) {
            // No jar at all, so Pangle's classes are never patched; its lowercase canonical name
            // is enough to select it.
            transform(mapOf("failIfInjectionProblemWithNetwork" to "pangle"), File(work, "classes").apply { mkdirs() }, emptyList())
        }
    }

    @Test
    fun theNetworkIsCheckedAfterEveryInputAndAgainInALaterBuildOfTheSameProcess() {
        val sdk = PluginHost.publishSdk(File(work, "sdk"), MediationNetwork.APPLOVIN)
        repeat(2) {
            // The first input holds only the directory and the second adds the AppLovin jar.
            // Neither run may throw, and the second, in the same process, must still report
            // applovin true.
            transform(
                mapOf("failIfInjectionProblemWithNetwork" to "applovin"), File(work, "classes").apply { mkdirs() },
                emptyList(), listOf(jarInput("com.applovin:applovin-sdk:${PluginHost.SDK_VERSION}", sdk))
            )
            assertEquals(true, PluginHost.injectionStatus(File(out, "generated"))["applovin"])
        }
    }
}
