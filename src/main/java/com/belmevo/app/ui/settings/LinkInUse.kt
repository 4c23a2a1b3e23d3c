/*
 * Turns the "inUseBy" array of a link object into LinkInUse entries, each with a device id, an
 * optional name and lists of kinds and initiators.
 */
package com.belmevo.app.ui.settings

import org.json.JSONObject

data class LinkInUse(val deviceId: String, val name: String?, val kinds: List<String> = emptyList(), val initiators: List<String> = emptyList()) {
    companion object {
        /**
         * Keeps only the String elements of the array under key, and gives an empty list when that
         * array is missing.
         */
        private fun JSONObject.strings(key: String): List<String> =
            optJSONArray(key)?.let { arr -> (0 until arr.length()).mapNotNull { (arr.opt(it) as? String) } } ?: emptyList()

        fun list(link: JSONObject): List<LinkInUse> {
            val arr = link.optJSONArray("inUseBy") ?: return emptyList()
            return (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Entries whose slot holds no object, or whose device id is null or blank, are
                // dropped; a blank name becomes null.
                val id = o.text("deviceId")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                LinkInUse(id, o.text("name")?.takeIf { it.isNotBlank() }, o.strings("kinds"), o.strings("initiators"))
            }
        }
    }
}
