package com.fyber.fairbid.example

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.tasks.InjectClassesTask
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess

/**
 * Runs the plugin in Gradle with the real AGP: an app that depends on the seven networks'
 * stand-in SDKs, discovery while its class path resolves, and the release variant's injection.
 */
fun main() {
    val work = Files.createTempDirectory("fairbid-plugin-example").toFile()
    val repo = File(work, "repo")
    val sdks = MediationNetwork.values().associateWith { PluginHost.publishSdk(repo, it) }
    val app = PluginHost.androidApp(
        File(work, "app"), repo, MediationNetwork.values().map { "${PluginHost.coordinates(it)}:${PluginHost.SDK_VERSION}" }
    )

    val task = app.tasks.getByName("injectReleaseFairBidClasses") as InjectClassesTask
    println("Networks found:")
    task.tpnInfoCollector.get().tpnInfoMap.forEach { (network, infos) ->
        infos.forEach { println("  $network: ${it.group}:${it.name}:${it.version}") }
    }

    val appClasses = File(work, "app-classes").apply { mkdirs() }
    val output = PluginHost.inject(app, "release", sdks.values.toList(), listOf(appClasses))
    println("Classes changed:")
    sdks.forEach { (network, jar) -> println("  $network: ${PluginHost.changedClasses(jar, output)}") }
    println("InjectionStatus:")
    PluginHost.injectionStatus(output).forEach { (field, value) -> println("  $field = $value") }
    work.deleteRecursively()
    // Gradle's services keep the JVM alive.
    exitProcess(0)
}
