/*
 * Reads and edits account preferences through one SharedPreferences instance.
 */
package com.belmevo.app.data.remote

import android.content.SharedPreferences

/** Adapter exposing [SharedPreferences] as [AccountPrefs]. */
internal class SharedPrefsAccountPrefs(private val sp: SharedPreferences) : AccountPrefs {
    override fun getString(key: String, default: String?): String? = sp.getString(key, default)
    /**
     * Each call opens a fresh editor, so its changes persist only after that editor's apply.
     */
    override fun edit(): AccountPrefsEditor = SharedPrefsAccountEditor(sp.edit())
}
