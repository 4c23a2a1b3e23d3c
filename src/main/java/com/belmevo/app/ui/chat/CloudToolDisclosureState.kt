/*
 * Keeps Compose-observable expansion and page state for tool disclosures; group calls take several
 * keys and read the first key holding a value.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.mutableStateMapOf
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal class CloudToolDisclosureState {
    private val groups = mutableStateMapOf<String, Boolean>()
    private val details = mutableStateMapOf<String, Boolean>()
    private val pages = mutableStateMapOf<String, Int>()

    fun groupExpanded(keys: List<String>): Boolean = keys.firstNotNullOfOrNull(groups::get) ?: false

    fun setGroup(keys: List<String>, expanded: Boolean) {
        keys.forEach { key -> groups[key] = expanded }
    }

    fun observeGroup(keys: List<String>) {
        // Copies that first stored value to keys still unset, so added keys inherit it; with none
        // stored nothing changes.
        val expanded = keys.firstNotNullOfOrNull(groups::get) ?: return
        keys.filter { it !in groups }.forEach { key -> groups[key] = expanded }
    }

    fun detailExpanded(key: String): Boolean = details[key] ?: false

    fun toggleDetail(key: String) {
        details[key] = !detailExpanded(key)
    }

    fun page(key: String, count: Int): Int {
        val page = pages[key] ?: 0
        // Clamps without writing back: stored 5 with count 3 gives 2; count 0 gives 0.
        return page.coerceIn(0, (count - 1).coerceAtLeast(0))
    }

    fun setPage(key: String, page: Int) {
        pages[key] = page
    }
}
