/*
 * Records one account's sync migration flag, version and word limit.
 */
package com.belmevo.app.data.local

data class DictionarySyncState(
    val migrated: Boolean = false,
    val version: Int = 0,
    val limit: Int = DictionaryStore.FREE_LIMIT,
)
