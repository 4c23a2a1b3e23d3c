/*
 * Picks Chinese or English text by the current L10n setting, and lists a JSONArray's JSONObject
 * elements while skipping other entries; the remaining functions forward to these.
 */
package com.belmevo.app.ui.kimi

import com.belmevo.app.util.L10n
import org.json.JSONArray
import org.json.JSONObject

fun copy(zh: String, en: String) = if (L10n.isZh()) zh else en
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull(::optJSONObject)
@JvmName("objectsOf")
fun objects(array: JSONArray): List<JSONObject> = array.objects()

/** The receiver is the Chinese text, [en] the English one. */
@JvmName("copyReceiver")
internal fun String.copy(en: String) = copy(this, en)
internal fun copyText(zh: String, en: String) = copy(zh, en)
