/*
 * Forwards account edits to a wrapped SharedPreferences editor and returns itself, so calls can
 * chain.
 */
package com.belmevo.app.data.remote

import android.content.SharedPreferences

internal class SharedPrefsAccountEditor(private val e: SharedPreferences.Editor) : AccountPrefsEditor {
    override fun putString(key: String, value: String): AccountPrefsEditor =
        apply { e.putString(key, value) }
    override fun putLong(key: String, value: Long): AccountPrefsEditor =
        apply { e.putLong(key, value) }
    override fun remove(key: String): AccountPrefsEditor = apply { e.remove(key) }
    /**
     * Edits stay staged until this runs, and SharedPreferences then writes them asynchronously.
     */
    override fun apply() = e.apply()
}
