/*
 * Each put or remove returns an editor so calls chain up to apply.
 */
package com.belmevo.app.data.remote

interface AccountPrefsEditor {
  fun putString(key: String, value: String): AccountPrefsEditor
  fun putLong(key: String, value: Long): AccountPrefsEditor
  fun remove(key: String): AccountPrefsEditor
  fun apply()
}
