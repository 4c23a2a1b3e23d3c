/*
 * Shared helpers that pick Chinese or English text by the current locale and read a JSONArray's
 * object elements, skipping any that are not objects.
 */
package com.belmevo.app.ui.pi

import com.belmevo.app.util.L10n
import org.json.JSONArray
import org.json.JSONObject

internal fun copy(zh:String,en:String)=if(L10n.isZh())zh else en

internal fun JSONArray.objects():List<JSONObject> =(0 until length()).mapNotNull(::optJSONObject)
@JvmName("objectsOf")
internal fun objects(array: JSONArray): List<JSONObject> = array.objects()
