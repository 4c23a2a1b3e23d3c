/*
 * Builds prefixed keys for archived history and deletes the oldest files in a directory until the
 * total fits a 64 MiB budget. The evict method lists the directory's plain files, and evictions
 * picks names oldest first while skipping protected ones. The evict method then deletes each
 * chosen file.
 */
package com.belmevo.app.ui.chat

import java.io.File

/** Keys and size-budget eviction for archived history files. */
object ManagedAgentPaperArchive {
    const val BUDGET_BYTES = 64L * 1024 * 1024
    const val DIRECTORY = "history"

    const val PREFIX = "history:"

    /**
     * Each part is written as its length, a colon and the text, so ("a:b","c") gives
     * "history:3:a:b1:c" and cannot collide with ("a","b:c"), which gives "history:1:a3:b:c".
     */
    fun key(vararg parts: String): String =
        PREFIX + parts.joinToString("") { "${it.length}:$it" }

    fun isArchive(key: String): Boolean = key.startsWith(PREFIX)

    data class Entry(val name: String, val modifiedAt: Long, val bytes: Long)

    fun evictions(
        entries: List<Entry>,
        protectedNames: Set<String>,
        budgetBytes: Long = BUDGET_BYTES,
    ): List<String> {
        var total = entries.sumOf { it.bytes }
        if (total <= budgetBytes) return emptyList()
        val drop = mutableListOf<String>()
        // Files are taken oldest modification first, with the name breaking ties, so the order is
        // stable.
        for (e in entries.sortedWith(compareBy<Entry> { it.modifiedAt }.thenBy { it.name })) {
            if (e.name in protectedNames) continue
            drop.add(e.name)
            total -= e.bytes
            // If protected files alone exceed the budget, the loop ends with every unprotected
            // name chosen and the total still over.
            if (total <= budgetBytes) break
        }
        return drop
    }

    fun evict(directory: File, protectedNames: Set<String>, budgetBytes: Long = BUDGET_BYTES) {
        // A null listing, such as a path that is not a directory, ends the call without deleting
        // anything.
        val entries = directory.listFiles()
            ?.filter { it.isFile }
            ?.map { Entry(it.name, it.lastModified(), it.length()) }
            ?: return
        for (name in evictions(entries, protectedNames, budgetBytes)) File(directory, name).delete()
    }
}
