package com.belmevo.app.ui.codex

/**
 * In-memory record of how many history pages each namespace has loaded. A namespace starts with
 * its server id before the first `|`. The record lives only as long as the process; unknown
 * namespaces start from a single page.
 */
internal object CodexRequestedDepth {
    private val pagesByNamespace = HashMap<String, Int>()

    @Synchronized
    fun pages(forNamespace: String?): Int = forNamespace?.let(pagesByNamespace::get) ?: 1

    @Synchronized
    fun remember(forNamespace: String?, value: Int) {
        // A null namespace is never stored, so pages(null) always returns 1.
        if (forNamespace == null) return
        // Without a '|', the whole namespace counts as the server id.
        val serverId = forNamespace.substringBefore('|')
        // Drop depths of other servers; namespaces of the same server are kept.
        pagesByNamespace.keys.removeAll { it.substringBefore('|') != serverId }
        // Zero or negative depths are stored as 1, so pages never reports fewer than one page.
        pagesByNamespace[forNamespace] = maxOf(1, value)
    }

    /** Test-only: forgets every remembered depth. */
    @Synchronized
    internal fun clearForTest() {
        pagesByNamespace.clear()
    }
}
