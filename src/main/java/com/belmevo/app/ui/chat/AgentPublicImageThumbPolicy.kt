/*
 * Builds up to four (thumbnail, source) URL pairs for an image strip from media items plus extra
 * URLs.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.CCMedia

object AgentPublicImageThumbPolicy {
    // Keeps media order, appends extra URLs not already present, and caps the list at four.
    fun items(
        media: List<CCMedia>,
        extraUrls: List<String> = emptyList(),
        showPlaceholders: Boolean = false,
    ): List<Pair<String, String>> {
        val result = mutableListOf<Pair<String, String>>()
        media.forEach { item ->
            val thumb = item.thumbUrl ?: item.url ?: if (showPlaceholders) "" else return@forEach
            result += thumb to (item.url ?: thumb)
        }
        extraUrls.forEach { url ->
            if (result.none { (thumb, source) -> thumb == url || source == url }) {
                result += url to url
            }
        }
        // The cap applies after extras are added, so three media items plus two new extras yield
        // the three items and the first extra.
        return result.take(4)
    }
}
