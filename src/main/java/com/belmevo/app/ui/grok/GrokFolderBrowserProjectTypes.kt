/*
 * Maps a list index to the content type of the project path there.
 */
package com.belmevo.app.ui.grok

class GrokFolderBrowserProjectTypes(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
