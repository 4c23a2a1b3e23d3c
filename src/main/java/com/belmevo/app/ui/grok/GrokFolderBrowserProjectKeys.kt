/*
 * Maps a list index to the key of the project path there.
 */
package com.belmevo.app.ui.grok

class GrokFolderBrowserProjectKeys(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
