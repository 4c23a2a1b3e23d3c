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
    // Clearing through the encrypted prefs keeps the stored keysets that open instances still
    // use; prefs that cannot be opened or decrypted are cleared as a plain file. commit() writes
    // synchronously and blocks the caller. The Keystore master key is left in place.
    runCatching { open(context, name).edit().clear().commit() }.onFailure {
      context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
    }
  }
}
