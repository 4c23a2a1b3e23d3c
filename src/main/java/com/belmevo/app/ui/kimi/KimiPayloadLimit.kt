/*
 * Accepts a block array only if it has at most 128 entries and serializes to at most 6,225,920
 * UTF-8 bytes.
 */
package com.belmevo.app.ui.kimi

import org.json.JSONArray

internal object KimiPayloadLimit {
    fun accepts(blocks: JSONArray) = blocks.length() <= 128 && blocks.toString().toByteArray().size <= 6_225_920
}
