/*
 * Extension helpers for build transform inputs and Gradle dependency resolution list a jar's class
 * entries, decide whether a jar belongs to one of the collected artifacts, and map a jar to its
 * mediation network. Both jar matchers use the same test: the file name contains "name-version",
 * or the input name contains "group:name:version", or, only for com.fyber fairbid-sdk, the file
 * name matches "name-release…jar".
 */
package com.fyber.fairbid.plugin.adtransparency.utils

import com.android.build.api.transform.JarInput
import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.TpnMappings
import java.io.FileInputStream
import java.util.zip.ZipInputStream
import org.gradle.api.artifacts.DependencyResolveDetails

/**
 * From the provided jar file a list with the names of the class entries is returned
 *
 * @return [List]<[String]> the full list of classes in the jar
 */
internal fun JarInput.getListOfClasses(): List<String> {
    val classes = mutableListOf<String>()
    val zip = ZipInputStream(
        FileInputStream(
            file
        )
    )

    while (true) {
        val entry = zip.nextEntry ?: break
        if (!entry.isDirectory) {
            if (entry.name.endsWith(".class")) {
                // For example, the entry "a/b/C.class" becomes "a.b.C.class", with the suffix
                // kept.
                classes += entry.name.replace('/', '.')
            }
        }
    }

    zip.close()

    return classes
}

fun JarInput.shouldProcess(list: List<TpnInfoCollector.TpnInfo>): Boolean {
    // A JarInput without a file is never processed.
    val file = file ?: return false
    return list.any {
        val test1 = file.name.contains("${it.name}-${it.version}") || name.contains("${it.group}:${it.name}:${it.version}")
        val test2 = if (".*${it.name}-release.*\\.jar".toRegex().containsMatchIn(file.name) && it.name == "fairbid-sdk" && it.group == "com.fyber") {
            true
        } else {
            false
        }
        test1 || test2
    }
}


fun JarInput.getMediationNetwork(tpnInfoCollector: TpnInfoCollector): MediationNetwork? {
    val file = file ?: return null
    // Networks are checked in the map's iteration order and the first match is returned.
    tpnInfoCollector.tpnInfoMap.forEach {
        it.value.forEach { tpnInfo ->
            val test1 = file.name.contains("${tpnInfo.name}-${tpnInfo.version}") || name.contains("${tpnInfo.group}:${tpnInfo.name}:${tpnInfo.version}")

            val test2 = if (".*${tpnInfo.name}-release.*\\.jar".toRegex().containsMatchIn(file.name) && tpnInfo.name == "fairbid-sdk" && tpnInfo.group == "com.fyber") {
                true
            } else {
                false
            }

            if (test1 || test2) {
                return it.key
            }
        }
    }
    return null
}

fun DependencyResolveDetails.isFairBidMediation(): Boolean {
    return TpnMappings.packageToTpn.any {
        // Matches on group and name only, so the requested version is ignored.
        it.first == "${requested.group}:${requested.name}"
    }
}
