/*
 * Maps a list index to the key of the folder entry at that position.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.remote.QuanemexCloudAPI

class GrokFolderBrowserEntryKeys(
    private val key: (QuanemexCloudAPI.CCDirEntry) -> Any,
    private val items: List<QuanemexCloudAPI.CCDirEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
