package com.belmevo.app.ui.codex

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Storage for atomic create-and-send intents. A single lock serializes the exact-ID conditional
 * clear so a newer intent is never removed.
 */
internal object CodexAtomicCreateSlot {

  /**
   * Held across the intentId check and the removal so another holder of this lock can't swap the
   * intent between them.
   */
  val lock = Any()

  private val slotKeys = listOf(
    "intentId", "bubbleId", "cwd", "text", "createdAt", "deliveryState", "checkAgainAvailable",
  )

  /**
   * Persist atomic create-and-send intents in Android Keystore-backed encrypted preferences.
   * Older plaintext atomic slots are migrated and deleted before the preferences are returned.
   */
  fun preferences(context: android.content.Context, account: String): android.content.SharedPreferences {
    val secure = EncryptedSharedPreferences.create(
      context,
      "codex_atomic_create_secure_$account",
      MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
      EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
      EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    val legacy = context.getSharedPreferences("codex_atomic_create_$account", android.content.Context.MODE_PRIVATE)
    val legacyValues = legacy.all
    if (legacyValues.isNotEmpty()) {
      val migrated = secure.edit()
      // Set values keep only their String elements; values of any other type are not copied.
      for ((key, value) in legacyValues) when (value) {
        is String -> migrated.putString(key, value)
        is Boolean -> migrated.putBoolean(key, value)
        is Int -> migrated.putInt(key, value)
        is Long -> migrated.putLong(key, value)
        is Float -> migrated.putFloat(key, value)
        is Set<*> -> migrated.putStringSet(key, value.filterIsInstance<String>().toSet())
      }
      // The secure copy must commit before the plaintext is cleared; a failure throws and leaves
      // the legacy data for the next call to retry.
      if (!migrated.commit()) throw IllegalStateException("secure pending-send migration failed")
      if (!legacy.edit().clear().commit()) throw IllegalStateException("plaintext pending-send cleanup failed")
    }
    return secure
  }

  /** Clear only the still-current exact occurrence of an intent; never a newer attempt. */
  fun clear(prefs: android.content.SharedPreferences, expectedIntentId: String): Boolean = synchronized(lock) {
    // A missing or different intentId leaves the slot untouched and returns false.
    if (prefs.getString("intentId", null) != expectedIntentId) return false
    prefs.edit().apply { slotKeys.forEach { remove(it) } }.commit()
  }
}
