/*
 * Appends text across numbered entries in a Store, starting a new entry when the current one would
 * exceed maxBytes and deleting the oldest entries by name so at most maxFiles remain.
 */
package com.alrotro.app

import java.io.IOException

class RollingLog(private val store: Store, private val session: String) {
    interface Store {
        fun entries(): List<Entry>; fun create(name: String): Entry; fun append(entry: Entry, bytes: ByteArray)
        @Throws(IOException::class)
        fun read(entry: Entry): String?; fun delete(entry: Entry)
    }
    data class Entry(val id: String, val name: String)

    var maxFiles = 4; var maxBytes = 8L * 1024 * 1024
    private var current: Entry? = null; private var segment = 0; private var size = 0L

    fun configure(files: Int, bytes: Long) {
        // Limits are clamped to 1–100 entries and 1–64 MiB; an oversized current entry is dropped
        // so the next append starts fresh.
        maxFiles = files.coerceIn(1, 100); maxBytes = bytes.coerceIn(1L shl 20, 64L shl 20)
        prune(maxFiles)
        if (size > maxBytes) { current = null; size = 0L }
    }
    fun start() { if (current == null) newFile() }

    private fun newFile() {
        // Keeping maxFiles - 1 leaves room for the entry created next.
        prune(maxFiles - 1)
        // Four-digit padding keeps name order equal to creation order, e.g. 0009 before 0010.
        current = store.create("alrotro-log-$session-${(++segment).toString().padStart(4, '0')}.log")
        size = 0L
    }

    private fun prune(keep: Int) {
        val entries = store.entries().sortedBy(Entry::name)
        for (old in entries.take((entries.size - keep).coerceAtLeast(0))) {
            store.delete(old)
            if (old.id == current?.id) { current = null; size = 0L }
        }
    }

    fun append(text: String) {
        val bytes = text.toByteArray()
        // A single text longer than maxBytes throws IllegalArgumentException.
        require(bytes.size <= maxBytes)
        if (current == null || size + bytes.size > maxBytes) newFile()
        store.append(current!!, bytes); size += bytes.size
    }

    @Throws(IOException::class)
    fun text() = current?.let(store::read) ?: "暂无日志。\n"
}
