/*
 * Keeps the last fetched Settings data in a private SharedPreferences file, tagged with the
 * account it came from. Every save goes through edit, which resets the file when the account
 * changes before writing. Load returns a Snapshot only for the stored account.
 */
package com.belmevo.app.ui.settings

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

/**
 * The last Settings data we fetched successfully. It is scoped to the signed-in account —
 * a read for a different account than the stored one returns null.
 */
@Singleton
class SettingsLastKnownCache(private val prefs: SharedPreferences) {

    /**
     * Hilt builds the cache through this constructor; the primary one takes the preferences
     * directly.
     */
    @Inject
    constructor(@ApplicationContext context: Context) :
        this(context.getSharedPreferences(FILE, Context.MODE_PRIVATE))

    data class Snapshot(
        val devices: JSONObject?,
        val ringPreordered: Boolean?,
        val stats: JSONObject?,
    )

    fun load(account: String?): Snapshot? {
        if (account == null || prefs.getString(SCOPE, null) != account) return null
        // ringPreordered is null when it was never saved, so a stored false stays distinct from
        // unknown.
        return Snapshot(
            devices = json(DEVICES),
            ringPreordered = if (prefs.contains(RING)) prefs.getBoolean(RING, false) else null,
            stats = json(STATS),
        )
    }

    fun saveDevices(account: String, body: JSONObject) = edit(account) { putString(DEVICES, body.toString()) }

    fun saveRingPreordered(account: String, registered: Boolean) =
        edit(account) { putBoolean(RING, registered) }

    fun saveStats(account: String, body: JSONObject) = edit(account) { putString(STATS, body.toString()) }

    /**
     * Removing the scope too means every load returns null until the next save.
     */
    fun wipe() {
        prefs.edit().clear().apply()
    }

    /**
     * A missing value or unparsable JSON both yield null instead of throwing.
     */
    private fun json(key: String): JSONObject? =
        prefs.getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    private inline fun edit(account: String, block: SharedPreferences.Editor.() -> Unit) {
        val editor = prefs.edit()
        // With "a" stored, saveStats("b", …) clears devices and the ring flag, so load("b") sees
        // only the new stats.
        if (prefs.getString(SCOPE, null) != account) {
            // A different account must not inherit another's numbers even transiently.
            editor.clear().putString(SCOPE, account)
        }
        editor.block()
        // In one editor, clear runs before the puts, so the new scope and value survive the reset.
        editor.apply()
    }

    private companion object {
        const val FILE = "quanemex_settings_last_known"
        const val SCOPE = "account"
        const val DEVICES = "devices_me"
        const val RING = "ring_preordered"
        const val STATS = "account_stats"
    }
}
