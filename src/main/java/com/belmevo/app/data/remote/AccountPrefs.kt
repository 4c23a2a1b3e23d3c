/*
 * Reads string preferences by key and opens an editor for writes.
 */
package com.belmevo.app.data.remote

// AccountKeyedStore 所用偏好存储的最小抽象。
interface AccountPrefs {
  fun getString(key: String, default: String?): String?
  fun edit(): AccountPrefsEditor
}
