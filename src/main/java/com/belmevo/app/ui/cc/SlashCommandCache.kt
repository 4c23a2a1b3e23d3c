/*
 * Caches one skills catalog per engine and working directory in memory, treating a null or
 * space-padded cwd the same as its trimmed form. put records the store time; fresh returns the
 * catalog only within 60 seconds of it, while stale returns it at any age.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCSkillsCatalog

object SlashCommandCache {
    private const val TTL_MS = 60_000L

    private val entries = HashMap<String, SlashCacheEntry>()

    private fun key(engine: String, cwd: String?): String = "$engine|${cwd.orEmpty().trim()}"

    fun fresh(engine: String, cwd: String?, nowMs: Long = System.currentTimeMillis()): CCSkillsCatalog? {
        val entry = entries[key(engine, cwd)] ?: return null
        // The age limit is exclusive: a catalog stored at 1000 ms has already expired by a read at
        // 61000 ms.
        if (nowMs - entry.fetchedAtMs >= TTL_MS) return null
        return entry.catalog
    }

    fun stale(engine: String, cwd: String?): CCSkillsCatalog? = entries[key(engine, cwd)]?.catalog

    fun put(engine: String, cwd: String?, catalog: CCSkillsCatalog, nowMs: Long = System.currentTimeMillis()) {
        entries[key(engine, cwd)] = SlashCacheEntry(catalog = catalog, fetchedAtMs = nowMs)
    }
}
