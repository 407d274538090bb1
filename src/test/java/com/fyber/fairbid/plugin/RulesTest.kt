/*
 * Checks the helpers that turn an AGP version string into a version, decide whether a jar belongs
 * to a collected artifact, and find the network a jar belongs to. A jar matches by its file name,
 * as name-version.jar, or by its input name, as group:name:version.
 */
package com.fyber.fairbid.plugin

import com.android.build.api.transform.JarInput
import com.fyber.fairbid.plugin.adtransparency.utils.Helpers
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector.TpnInfo
import com.fyber.fairbid.plugin.adtransparency.utils.getMediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.shouldProcess
import java.io.File
import java.lang.reflect.Proxy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RulesTest {
    private val vungle = TpnInfo("com.vungle", "vungle-ads", "7.1.0")

    /**
     * getName answers with name and every other call with the file, so getFile returns it.
     */
    private fun jarInput(name: String, file: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(JarInput::class.java)) { _, method, _ ->
        if (method.name == "getName") name else File(file)
    } as JarInput

    @Test
    fun sanitizeVersionTakesTheFirstVersionOrOther() {
        // The first version-like part is kept, with its pre-release suffix; a string with none
        // gives other.
        assertEquals("8.1.0", Helpers.sanitizeVersion("AGP 8.1.0 (build 2)"))
        assertEquals("8.0.0-beta01", Helpers.sanitizeVersion("8.0.0-beta01"))
        assertEquals("other", Helpers.sanitizeVersion("unknown"))
    }

    @Test
    fun aJarIsProcessedWhenItsFileOrInputNamesTheArtifact() {
        assertTrue(File("vungle-ads-7.1.0.jar").shouldProcess(listOf(vungle)))
        // Same artifact but another version, so no match.
        assertFalse(File("vungle-ads-7.2.0.jar").shouldProcess(listOf(vungle)))
        assertFalse(File("vungle-ads-7.1.0.jar").shouldProcess(emptyList()))
        // The file names no version 1 yet is processed, so this fairbid-sdk jar doesn't need the
        // version that the Vungle jars do.
        assertTrue(File("fairbid-sdk-release-3.jar").shouldProcess(listOf(TpnInfo("com.fyber", "fairbid-sdk", "1"))))
        // The input name matches even though the file, classes.jar, names nothing.
        assertTrue(jarInput("com.vungle:vungle-ads:7.1.0", "classes.jar").shouldProcess(listOf(vungle)))
        assertFalse(jarInput("com.vungle:vungle-ads:7.2.0", "classes.jar").shouldProcess(listOf(vungle)))
    }

    @Test
    fun aJarBelongsToTheNetworkWhoseArtifactItNames() {
        val collector = TpnInfoCollector().apply { add(MediationNetwork.VUNGLE, vungle) }
        // The input name x names nothing, so the network is found from the file name.
        assertEquals(MediationNetwork.VUNGLE, jarInput("x", "vungle-ads-7.1.0.jar").getMediationNetwork(collector))
        // Unity Ads isn't in the collector, so no network is found.
        assertNull(jarInput("x", "unity-ads-4.0.0.jar").getMediationNetwork(collector))
    }
}
