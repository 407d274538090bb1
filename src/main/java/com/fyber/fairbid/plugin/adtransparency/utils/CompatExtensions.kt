package com.fyber.fairbid.plugin.adtransparency.utils

import com.android.build.api.transform.JarInput
import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.TpnMappings
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.gradle.api.artifacts.DependencyResolveDetails
import unnamed.ClassName

/**
 * From the provided jar file a list with the names of the class entries is returned
 *
 * @return [List]<[String]> the full list of classes in the jar
 */
internal fun JarInput.getListOfClasses(): List<String> {
    // Entry names keep their ".class" suffix, so "com/a/B.class" is listed as "com.a.B.class".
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
                classes += entry.name.replace('/', '.')
            }
        }
    }

    // The stream is closed only when reading finishes without an exception.
    zip.close()

    return classes
}

fun JarInput.shouldProcess(list: List<TpnInfoCollector.TpnInfo>): Boolean {
    val file = file ?: return false
    return list.any {
        // Matches either a file name containing "name-version" or an input name containing
        // "group:name:version", e.g. "fairbid-sdk-3.1.0.jar".
        val test1 = file.name.contains("${it.name}-${it.version}") || name.contains("${it.group}:${it.name}:${it.version}")
        // Only com.fyber:fairbid-sdk also matches any "fairbid-sdk-release…jar" file, whatever its
        // version.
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
    // Returns the key of the first matching TpnInfo, so map iteration order decides when several
    // networks match.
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
        // Only group and name are compared, so every requested version of a mapped package counts.
        it.first == "${requested.group}:${requested.name}"
    }
}

fun File.removeFiles(files: Collection<String>): File {
    val tempFile = File.createTempFile(name, null)
    tempFile.mkdirs()
    // createTempFile reserves a unique name; deleting it leaves a free path for renameTo to move
    // the jar onto.
    tempFile.delete()
    if (!renameTo(tempFile)) {
        runCatching {
            // When renaming fails, the jar is copied instead, and the original is then overwritten
            // below.
            copyTo(tempFile)
        }.onFailure {
            throw RuntimeException("Could not rename the file $absolutePath to ${tempFile.absolutePath}", it)
        }
    }

    val buffer = ByteArray(1024)

    val zin = ZipInputStream(FileInputStream(tempFile))
    val out = ZipOutputStream(FileOutputStream(this))

    var entry = zin.nextEntry
    while (entry != null) {
        // Directory entries are never written back.
        if (!entry.isDirectory) {
            val name = entry.name
            // Names are compared in raw entry form, e.g. "com/a/B.class", not the dotted form from
            // getListOfClasses.
            val zipName = if (files.contains(name)) {
                null
            } else {
                name
            }
            if (zipName != null) {
                // Add ZIP entry to output stream.
                out.putNextEntry(ZipEntry(zipName))
                // Transfer bytes from the ZIP file to the output file
                var len: Int
                while (zin.read(buffer).also { len = it } > 0) {
                    out.write(buffer, 0, len)
                }
            }
        }
        entry = zin.nextEntry
    }
    // Close resources
    zin.close()
    out.close()

    tempFile.delete()
    return this
}

fun ClassName.asClassFileName(): String {
    return name.replace('/', '.') + ".class"
}

fun ClassName.toJarPath(): String {
    return name.replace('.', '/') + ".class"
}
