/*
 * Maps a list index to the content type of the folder entry at that position.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.remote.QuanemexCloudAPI

class GrokFolderBrowserEntryTypes(
    private val contentType: (QuanemexCloudAPI.CCDirEntry) -> Any?,
    private val items: List<QuanemexCloudAPI.CCDirEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
