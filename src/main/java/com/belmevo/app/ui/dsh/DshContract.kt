/*
 * Lists the JSON objects in an array, silently skipping entries that are not objects.
 */
package com.belmevo.app.ui.dsh

import org.json.JSONArray
import org.json.JSONObject

@JvmName("objectsOf")
fun objects(array: JSONArray): List<JSONObject> = array.objects()

fun JSONArray.objects(): List<JSONObject> = buildList {
  for (i in 0 until length()) optJSONObject(i)?.let(::add)
}
