package com.belmevo.app.ui.codex

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/*
 * Encrypted preferences backed by an Android Keystore master key.
 */
internal object CodexSecurePreferences {
  /**
   * Opens the encrypted preferences file [name] with an `AES256_GCM` master key, `AES256_SIV` key
   * encryption and `AES256_GCM` value encryption.
   */
  fun open(
    context: Context,
    name: String,
  ): SharedPreferences =
    EncryptedSharedPreferences.create(
      context,
      name,
      MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
      EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
      EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

  /**
   * Clears every entry of the preferences file [name] via `clear().commit()`; the commit result is
   * not checked.
   */
  fun wipe(
    context: Context,
    name: String,
  ) {
    // Unencrypted access is enough because clear() drops entries without decrypting them. commit()
    // writes synchronously and blocks the caller. The Keystore master key is left in place.
    context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
  }
}
