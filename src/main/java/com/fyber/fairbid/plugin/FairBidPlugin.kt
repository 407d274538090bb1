/*
 * Wires the plugin into an Android app build in two parts. A hook on every configuration's
 * dependency resolution records each requested artifact that isFairBidMediation accepts into one
 * TpnInfoCollector, under its network from TpnMappings. Once the Android application plugin is
 * applied, AGP 7.4 and later get one InjectClassesTask per variant, which transforms the variant's
 * classes of all scopes. Older AGP gets a FairBidTransformer registered instead, and both paths
 * share the same collector.
 */
package com.fyber.fairbid.plugin

import com.android.Version
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.ScopedArtifacts
import com.android.build.api.artifact.ScopedArtifact
import com.android.build.gradle.BaseExtension
import com.fyber.fairbid.plugin.adtransparency.FairBidTransformer
import com.fyber.fairbid.plugin.adtransparency.tasks.InjectClassesTask
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.isFairBidMediation
import java.util.Properties
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Applied to an Android application project: records the networks' SDK artifacts the app
 * requests, and has their classes injected for every variant.
 */
class FairBidPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val tpnInfoCollector = TpnInfoCollector()
        // configurations.all also covers configurations added later, and eachDependency runs only
        // when a configuration resolves, so the collector fills during resolution, not at apply
        // time.
        project.configurations.all { configuration ->
            configuration.resolutionStrategy.eachDependency { details ->
                if (details.isFairBidMediation()) {
                    val requested = details.requested
                    // first throws when no TpnMappings entry has this group:name, and that
                    // exception surfaces in the resolution.
                    val network = TpnMappings.packageToTpn.first { it.first == "${requested.group}:${requested.name}" }.second
                    tpnInfoCollector.add(network, TpnInfoCollector.TpnInfo(requested.group, requested.name, requested.version.orEmpty()))
                }
            }
        }

        // The version is written into the plugin's descriptor by the build.
        val currentFairBidVersion = Properties().apply {
            FairBidPlugin::class.java.getResourceAsStream("/META-INF/gradle-plugins/$ID.properties")!!.use { load(it) }
        }.getProperty("version")
        val agpVersion = Version.ANDROID_GRADLE_PLUGIN_VERSION
        // Only the first two parts count: "7.4.2" gives major 7, minor 4, and "8.0-beta" gives 8
        // and 0, since a non-numeric part reads as 0.
        val (major, minor) = agpVersion.split('.').map { it.toIntOrNull() ?: 0 }

        project.plugins.withId("com.android.application") {
            // 7.4 is the lowest version this branch takes: 7.3 goes to the else branch, 8.0 comes
            // here.
            if (major > 7 || major == 7 && minor >= 4) {
                val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)
                androidComponents.onVariants { variant ->
                    val task = project.tasks.register(
                        "inject${variant.name.replaceFirstChar { it.uppercase() }}FairBidClasses",
                        InjectClassesTask::class.java
                    ) {
                        it.tpnInfoCollector.set(tpnInfoCollector)
                        it.currentFairBidVersion.set(currentFairBidVersion)
                        it.agpVersion.set(agpVersion)
                        // bootClasspath is mapped lazily, so the jars' paths are read when the
                        // task needs them.
                        it.androidJars.set(androidComponents.sdkComponents.bootClasspath.map { jars -> jars.map { jar -> jar.asFile.absolutePath } })
                    }
                    // Scope ALL hands the task the project's and every dependency's classes as
                    // incoming jars and directories, and its destination replaces the variant's
                    // classes.
                    variant.artifacts.forScope(ScopedArtifacts.Scope.ALL).use(task).toTransform(
                        ScopedArtifact.CLASSES,
                        InjectClassesTask::allIncomingJars,
                        InjectClassesTask::allDirectories,
                        InjectClassesTask::destination
                    )
                }
            } else {
                val android = project.extensions.getByType(BaseExtension::class.java)
                android.registerTransform(FairBidTransformer(project, android, tpnInfoCollector, currentFairBidVersion, agpVersion))
            }
        }
    }

    companion object {
        const val ID = "com.fyber.fairbid.plugin"
    }
}
