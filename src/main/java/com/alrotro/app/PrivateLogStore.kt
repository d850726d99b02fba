/*
 * Keeps rolling log files in one directory and serves the RollingLog.Store operations on them,
 * plus a total size and a zip export. Every access to an entry goes through file(), which accepts
 * only names matching the pattern that resolve directly inside the directory. Entries are the file
 * names themselves, used as both id and name.
 */
package com.alrotro.app

import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class PrivateLogStore(private val directory: File) : RollingLog.Store {
    /**
     * Names are "alrotro-log-", an id of letters, digits and hyphens, then a hyphen, four digits
     * and ".log", so a name can never hold a path separator.
     */
    private val pattern = Regex("alrotro-log-[A-Za-z0-9-]+-[0-9]{4}\\.log")

    init {
        // Throws IllegalStateException when the directory is missing and cannot be created.
        check(directory.isDirectory || directory.mkdirs()) { "Cannot create log directory" }
    }

    // Only accepts well-formed log names that resolve directly inside the log directory.
    private fun file(entry: RollingLog.Entry): File {
        // A mismatched id, or a name outside the pattern, throws IllegalArgumentException before
        // any disk access.
        require(entry.id == entry.name && pattern.matches(entry.name))
        val file = File(directory, entry.name)
        // Comparing canonical paths also rejects a matching name that is a link resolving
        // somewhere else.
        require(file.canonicalFile.parentFile == directory.canonicalFile)
        return file
    }

    override fun entries(): List<RollingLog.Entry> =
        directory.listFiles().orEmpty()
            .filter { it.isFile && pattern.matches(it.name) && it.canonicalFile.parentFile == directory.canonicalFile }
            .map { RollingLog.Entry(it.name, it.name) }

    override fun create(name: String): RollingLog.Entry =
        RollingLog.Entry(name, name).also { check(file(it).createNewFile()) }

    override fun append(entry: RollingLog.Entry, bytes: ByteArray) {
        file(entry).appendBytes(bytes)
    }

    override fun delete(entry: RollingLog.Entry) {
        check(file(entry).delete())
    }

    override fun read(entry: RollingLog.Entry): String = file(entry).readText(Charsets.UTF_8)

    fun size(): Long {
        var total = 0L
        // File.length() gives 0 for a file removed after listing, so the sum does not fail on it.
        for (entry in entries()) total += file(entry).length()
        return total
    }

    fun export(output: OutputStream) {
        // Closing the ZipOutputStream also closes the caller's output stream. Sorting by name
        // gives a stable entry order.
        ZipOutputStream(output).use { zip ->
            for (entry in entries().sortedBy { it.name }) {
                zip.putNextEntry(ZipEntry(entry.name))
                FileInputStream(file(entry)).use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }
}
