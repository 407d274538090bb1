/*
 * Injects the debug variant of an app that depends only on AppLovin, once per set of fail
 * properties. Without any, the jar must pass through with just InjectionStatus added and applovin
 * reported false; either fail property must throw InjectionException.
 */
package com.fyber.fairbid.plugin

import com.fyber.fairbid.example.PluginHost
import com.fyber.fairbid.plugin.adtransparency.exceptions.InjectionException
import com.fyber.fairbid.plugin.adtransparency.utils.removeFiles
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

/** An AppLovin SDK whose ad class is missing, so its hook can't compile. */
class InjectionFailureTest {
    private val work = Files.createTempDirectory("failure").toFile()
    private val repo = File(work, "repo")
    private val sdk = PluginHost.publishSdk(repo, MediationNetwork.APPLOVIN)
        .removeFiles(listOf("com/applovin/impl/sdk/ad/AppLovinAdImpl.class"))

    private fun inject(properties: Map<String, String>): File {
        val app = PluginHost.androidApp(File(work, "app"), repo, listOf("com.applovin:applovin-sdk:${PluginHost.SDK_VERSION}"), properties)
        // No app class directory, so the output holds only the SDK's entries and the status class.
        return PluginHost.inject(app, "debug", listOf(sdk), emptyList())
    }

    @Test
    fun withoutFailPropertiesTheJarPassesThroughUnchanged() {
        val output = inject(emptyMap())
        assertEquals(PluginHost.entries(sdk), PluginHost.entries(output) - "com/fyber/fairbid/InjectionStatus.class")
        assertEquals(false, PluginHost.injectionStatus(output)["applovin"])
    }

    @Test
    fun failIfInjectionProblemFailsOnTheThrowingJar() {
        assertThrows(InjectionException::class.java) { inject(mapOf("failIfInjectionProblem" to "true")) }
    }

    @Test
    fun failIfInjectionProblemWithNetworkFailsWhenThatNetworkIsNotFullyTransformed() {
        // AppLovin is the network's tpnName, not its canonical name, and must still select it.
        assertThrows(InjectionException::class.java) { inject(mapOf("failIfInjectionProblemWithNetwork" to "AppLovin")) }
    }
}
