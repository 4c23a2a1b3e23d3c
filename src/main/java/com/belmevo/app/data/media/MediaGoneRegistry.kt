/*
 * Keeps a bounded, account-scoped set of media keys marked gone. Each key is joined to its
 * lowercased account, and the earliest-marked entry is evicted once size exceeds maxEntries.
 */
package com.belmevo.app.data.media

/**
 * A bounded record of media keys marked gone, scoped per account.
 */
class MediaGoneRegistry(private val maxEntries: Int = MAX_ENTRIES) {
    /**
     * Insertion order (false), so reading a key with isGone never saves it from eviction.
     */
    private val gone = object : LinkedHashMap<String, Unit>(16, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Unit>?): Boolean =
            size > maxEntries
    }

    /**
     * Without an account or key there is no scope: markGone ignores it and isGone returns false.
     * Example: "Alice", "k" gives "alice|k".
     */
    private fun scoped(account: String?, key: String?): String? =
        if (account.isNullOrEmpty() || key == null) null else "${account.lowercase()}|$key"

    @Synchronized
    fun markGone(account: String?, key: String?) {
        val scoped = scoped(account, key) ?: return
        if (!gone.containsKey(scoped)) gone[scoped] = Unit
    }

    @Synchronized
    fun isGone(account: String?, key: String?): Boolean {
        val scoped = scoped(account, key) ?: return false
        return gone.containsKey(scoped)
    }

    @Synchronized
    fun clear() {
        gone.clear()
    }

    companion object {
        const val MAX_ENTRIES = 2_048
    }
}
