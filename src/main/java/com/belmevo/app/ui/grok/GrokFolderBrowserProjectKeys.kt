package com.belmevo.app.ui.grok

/**
 * Turns a per-path key function into the index-based form lazy lists take.
 */
class GrokFolderBrowserProjectKeys(
    private val key: (String) -> String?,
    private val items: List<String>,
) : (Int) -> String? {
    override fun invoke(index: Int) = key(items[index])
}
