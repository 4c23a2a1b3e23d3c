/*
 * Stores the project picker's pinned paths, recent projects and last browsed path as one JSON
 * string per account and source pair. Each save also records its source for the account, and
 * lastSource reads that back.
 */
package com.belmevo.app.ui.grok

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Project picker state per account and source, stored as JSON in SharedPreferences; unreadable data loads as an empty snapshot. */
class GrokProjectStore(private val prefs: SharedPreferences) {
    constructor(context: Context) : this(context.getSharedPreferences("grok_project_picker_v1", Context.MODE_PRIVATE))

    /**
     * The pair is encoded as a JSON array so the key stays unambiguous even when either part
     * contains separators; for example, account a and source b give ["a","b"].
     */
    private fun key(account: String, source: String): String = JSONArray(listOf(account, source)).toString()

    /**
     * This reads the entry that save writes next to every snapshot, so it holds the source of the
     * most recent save for that account.
     */
    fun lastSource(account: String): String? = prefs.getString("${key(account, "")}.source", null)

    fun load(account: String, source: String): GrokProjectSnapshot {
        val raw = prefs.getString(key(account, source), null) ?: return GrokProjectSnapshot()
        return try {
            val object_ = JSONObject(raw)
            val pinned = object_.optJSONArray("pinned") ?: JSONArray()
            val projects = object_.optJSONArray("projects") ?: JSONArray()
            GrokProjectSnapshot(
                pinned = (0 until pinned.length()).map { pinned.getString(it) },
                projects = (0 until projects.length()).map {
                    // getString and getDouble throw on a missing or mistyped field, so one bad
                    // record turns the whole load into an empty snapshot instead of being skipped.
                    val o = projects.getJSONObject(it)
                    GrokProjectRecord(o.getString("path"), o.getDouble("usedAt"), o.getString("source"))
                },
                lastBrowsed = object_.optString("lastBrowsed").ifEmpty { null },
            )
        } catch (e: JSONException) { GrokProjectSnapshot() }
    }

    fun save(snapshot: GrokProjectSnapshot, account: String, source: String) {
        val object_ = JSONObject()
            .put("pinned", JSONArray(snapshot.pinned))
            .put("projects", JSONArray(snapshot.projects.map { JSONObject().put("path", it.path).put("usedAt", it.usedAt).put("source", it.source) }))
            .put("lastBrowsed", snapshot.lastBrowsed)
        prefs.edit().putString(key(account, source), object_.toString()).putString("${key(account, "")}.source", source).apply()
    }
}
