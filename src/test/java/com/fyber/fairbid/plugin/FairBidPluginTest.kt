/*
 * Applies the plugin to an Android app that depends on a locally published Vungle SDK and on an
 * unrelated artifact, then reads the tasks it registered. It checks that the debug and release
 * variants each get one InjectClassesTask and that the collector holds only the Vungle artifact
 * with its version.
 */
package com.fyber.fairbid.plugin

import com.fyber.fairbid.example.PluginHost
import com.fyber.fairbid.plugin.adtransparency.tasks.InjectClassesTask
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector.TpnInfo
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FairBidPluginTest {
    @Test
    fun applyRegistersATaskPerVariantAndRecordsOnlyTheNetworksDependencies() {
        val work = Files.createTempDirectory("apply").toFile()
        val repo = File(work, "repo")
        PluginHost.publishSdk(repo, MediationNetwork.VUNGLE)
        // A bare POM for an artifact that no network is paired with; it must resolve yet stay out
        // of the collector.
        File(repo, "com/example/other/2.0").apply { mkdirs() }.resolve("other-2.0.pom").writeText(
            "<project><modelVersion>4.0.0</modelVersion><groupId>com.example</groupId><artifactId>other</artifactId><version>2.0</version></project>"
        )
        val app = PluginHost.androidApp(File(work, "app"), repo, listOf("com.vungle:vungle-ads:${PluginHost.SDK_VERSION}", "com.example:other:2.0"))

        val tasks = app.tasks.withType(InjectClassesTask::class.java).map { it.name }.toSet()
        assertEquals(setOf("injectDebugFairBidClasses", "injectReleaseFairBidClasses"), tasks)
        // The whole map is compared, so any other network or a second Vungle entry would fail the
        // test.
        val collector = app.tasks.withType(InjectClassesTask::class.java).first().tpnInfoCollector.get()
        assertEquals(
            mapOf(MediationNetwork.VUNGLE to setOf(TpnInfo("com.vungle", "vungle-ads", PluginHost.SDK_VERSION))),
            collector.tpnInfoMap
        )
    }
}
