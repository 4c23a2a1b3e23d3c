/*
 * Parses a JSON activity response into a page of items plus an optional cursor. Malformed entries
 * are skipped instead of failing the whole page.
 */
package com.belmevo.app.ui.settings

import org.json.JSONObject

data class ComputerLinkActivityPage(
    val items: List<ComputerLinkActivityItem>,
    val nextBefore: Long?,
) {
    companion object {

        fun parse(body: JSONObject): ComputerLinkActivityPage {
            val array = body.optJSONArray("items")
            val items = if (array == null) {
                emptyList()
            } else {
                buildList {
                    for (index in 0 until array.length()) {
                        // A null slot, or an entry missing a required field, yields null and is
                        // dropped, so the page may hold fewer items than the array.
                        item(array.optJSONObject(index))?.let(::add)
                    }
                }
            }
            // nextBefore is kept only when the value is a JSON number; anything else leaves it
            // null.
            return ComputerLinkActivityPage(items, (body.opt("nextBefore") as? Number)?.toLong())
        }

        private fun item(json: JSONObject?): ComputerLinkActivityItem? {
            if (json == null) return null
            // startedAt, id, state, target and kind are required, and each early return rejects
            // the entry.
            val startedAt = (json.opt("startedAt") as? Number)?.toLong() ?: return null
            val id = json.str("id") ?: return null
            val endedAt = (json.opt("endedAt") as? Number)?.toLong()
            val state = json.str("state") ?: return null
            val source = device(json.optJSONObject("source"))
            val target = device(json.optJSONObject("target")) ?: return null
            val initiator = json.str("initiator")
            val kind = json.str("kind") ?: return null
            return ComputerLinkActivityItem(id, startedAt, endedAt, state, source, target, initiator, kind)
        }

        private fun device(json: JSONObject?): ActivityDevice? {
            val id = json?.str("deviceId")?.takeIf { it.isNotBlank() } ?: return null
            return ActivityDevice(id, json.str("name")?.takeIf { it.isNotBlank() })
        }

        /**
         * Only real string values count: a number or JSON null under the key gives null rather
         * than text.
         */
        private fun JSONObject.str(key: String): String? = opt(key) as? String
    }
}
