package com.fyber.fairbid.plugin.adtransparency.utils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javassist.CtClass

fun String.toJavassist(): String {
    // Turns '@' into '$', e.g. "Outer@Inner" becomes "Outer$Inner".
    return replace("@", "$")
}

fun CtClass.toJarPath(): String {
    return name.replace('.', '/') + ".class"
}

fun CtClass.asClassFileName(): String {
    return name.replace('/', '.') + ".class"
}

/**
 * Rewrites the jar: entries of the given classes are dropped and the
 * classes are written again from their current state.
 */
fun File.addClasses(files: Collection<CtClass>): File {
    val tempFile = File.createTempFile(name, null)
    tempFile.mkdirs()
    // createTempFile reserves a unique name; deleting it frees the path so the jar can be moved
    // there.
    tempFile.delete()
    if (!renameTo(tempFile)) {
        runCatching {
            copyTo(tempFile)
        }.onFailure {
            throw RuntimeException("Could not rename the file $absolutePath to ${tempFile.absolutePath}", it)
        }
    }
    val buffer = ByteArray(1024)
    val zin = ZipInputStream(FileInputStream(tempFile))
    val out = ZipOutputStream(FileOutputStream(this))
    var entry = zin.nextEntry
    // Turns class names into entry paths, e.g. "com.a.B" becomes "com/a/B.class", so the old
    // copies are dropped before the new ones are added.
    val toSkip = files.map(CtClass::toJarPath)
    while (entry != null) {
        if (!entry.isDirectory) {
            val name = entry.name
            val zipName = if (toSkip.contains(name)) {
                null
            } else {
                name
            }
            if (zipName != null) {
                // Add ZIP entry to output stream.
                out.putNextEntry(ZipEntry(zipName))
                // Transfer bytes from the ZIP file to the output file
                var len: Int
                // read returns -1 at the end of the current entry, which stops the copy.
                while (zin.read(buffer).also { len = it } > 0) {
                    out.write(buffer, 0, len)
                }
            }
        }
        entry = zin.nextEntry
    }

    // Create new folder and write all the needed files.
    val newFolder = File.createTempFile(name, null)
    // The reserved temp file is deleted and its name reused as a directory for the rewritten
    // classes.
    newFolder.delete()
    newFolder.mkdirs()

    files.forEach {
        // Each class is written under the folder, so its path relative to the folder becomes its
        // entry name.
        it.writeFile(newFolder.absolutePath)
    }

    val listOfFiles = mutableListOf<File>()
    listFilesForFolder(newFolder, listOfFiles)

    listOfFiles.forEach {
        if (!it.isDirectory) {
            // Add ZIP entry to output stream.
            val fileToZip = FileInputStream(it)
            // The extra 1 strips the separator, e.g. "/tmp/x1/com/a/B.class" under "/tmp/x1"
            // becomes "com/a/B.class".
            val relativeFilePath = it.absolutePath.substring((newFolder.absolutePath.length + 1))
                .replace(File.separatorChar, '/')
            out.putNextEntry(ZipEntry(relativeFilePath))
            // Transfer bytes from the ZIP file to the output file
            var len: Int
            while (fileToZip.read(buffer).also { len = it } > 0) {
                out.write(buffer, 0, len)
            }
            fileToZip.close()
        }
    }

    // Close resources
    zin.close()
    // Closing writes the central directory, so the jar is unreadable until this point.
    out.close()

    newFolder.deleteRecursively()
    tempFile.delete()

    return this
}

/**
 * From a folder a recursive java.io.File listing
 *
 * @param folder [File] the folder to start from
 * @param files [MutableList]<[File]> the files list to fill up while processing
 *
 * @return [List]<[File]> the files in the folder
 */
internal fun listFilesForFolder(folder: File, files: MutableList<File>): MutableList<File> {
    // listFiles returns null for a non-directory or on an I/O error, and the list is then returned
    // unchanged.
    folder.listFiles()?.let { listOfFiles ->
        listOfFiles.forEach {
            if (it.isDirectory) {
                listFilesForFolder(it, files)
            } else if (it.isFile) {
                files += it
            }
        }
    }
    return files
}
/*
Builds a list of classes from a Jar/Aar file. This list is the name of the classes with
the proper separators and with the '.class' extension
 */
fun File.getListOfClasses(): List<String> {
    val classes = mutableListOf<String>()
    val zip = ZipInputStream(
        FileInputStream(
            this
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

    zip.close()

    return classes
}

fun File.removeFiles(files: Collection<String>): File {
    val tempFile = File.createTempFile(name, null)
    tempFile.mkdirs()
    tempFile.delete()
    if (!renameTo(tempFile)) {
        runCatching {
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
        if (!entry.isDirectory) {
            val name = entry.name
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

/**
 * Checks if a given file is part of the TPN artifacts we want to process
 *
 * @return [Boolean] whether or not we want to process the jar
 */
fun File.shouldProcess(list: List<TpnInfoCollector.TpnInfo>): Boolean {
    // An empty list never matches.
    if (list.isEmpty()) {
        return false
    }
    return list.any {
        val test1 = name.contains("${it.name}-${it.version}") ||
            name.contains("${it.group}:${it.name}:${it.version}")
        val test2 = if (".*${it.name}-release.*\\.jar".toRegex()
            .containsMatchIn(name) && it.name == "fairbid-sdk" && it.group == "com.fyber"
        ) {
            true
        } else {
            false
        }
        test1 || test2
    }
}
