/*
 * Extracts each zip entry to the same relative path under destination, creating directories as
 * needed and overwriting existing files.
 */
package com.solrodor.helpers

import java.io.File
import java.util.zip.ZipFile

/**
 * Unpacks this zip file into destination, keeping the entries' paths.
 */
fun File.unzip(destination: File) {
    ZipFile(this).use { zip ->
        for (entry in zip.entries()) {
            val target = File(destination, entry.name)
            if (entry.isDirectory) {
                target.mkdirs()
            } else {
                // Needed when a file entry comes before its directory entry, or has none.
                target.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                }
            }
        }
    }
}
