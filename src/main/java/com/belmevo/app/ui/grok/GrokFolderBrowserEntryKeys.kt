package com.belmevo.app.ui.grok

import com.belmevo.app.data.remote.QuanemexCloudAPI

/**
 * Turns a per-entry key function into the index-based form lazy lists take.
 */
class GrokFolderBrowserEntryKeys(
    private val key: (QuanemexCloudAPI.CCDirEntry) -> String?,
    private val items: List<QuanemexCloudAPI.CCDirEntry>,
) : (Int) -> String? {
    override fun invoke(index: Int) = key(items[index])
}
