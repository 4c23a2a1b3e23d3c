package com.belmevo.app.ble

import android.content.Context

/**
 * What the phone remembers about pendants: the auto-connect target, each address's hardware id,
 * each bound hardware id's cloud device id, and per account the addresses found to belong to
 * another account.
 */
class BleBindingStore(context: Context) {
    private val prefs = context.getSharedPreferences("ble_binding", Context.MODE_PRIVATE)

    fun targetAddress(): String? = prefs.getString(TARGET, null)

    fun setTargetAddress(address: String) { prefs.edit().putString(TARGET, address).apply() }

    fun clearTargetAddress() { prefs.edit().remove(TARGET).apply() }

    fun hardwareIdForAddress(address: String): String? = prefs.getString(ADDRESS + address.uppercase(), null)

    fun cacheHardwareIdForAddress(address: String, hardwareId: String) {
        prefs.edit().putString(ADDRESS + address.uppercase(), hardwareId).apply()
    }

    fun deviceIdFor(hardwareId: String): String? = prefs.getString(DEVICE + hardwareId.lowercase(), null)

    fun bind(hardwareId: String, deviceId: String) {
        prefs.edit().putString(DEVICE + hardwareId.lowercase(), deviceId).apply()
    }

    fun forget(hardwareId: String) { prefs.edit().remove(DEVICE + hardwareId.lowercase()).apply() }

    fun isForeignBlocked(userId: String?, address: String): Boolean =
        userId != null && foreign(userId).any { it.startsWith(address.uppercase() + "|") }

    /** Records the address and hardware id as foreign for [userId]; true when the pair is new. */
    fun registerForeign(userId: String?, address: String, hardwareId: String): Boolean {
        if (userId == null) return true
        val entries = foreign(userId)
        val entry = address.uppercase() + "|" + hardwareId.lowercase()
        if (entry in entries) return false
        prefs.edit().putStringSet(FOREIGN + userId, entries + entry).apply()
        return true
    }

    fun clearForeign(userId: String?, address: String) {
        if (userId == null) return
        prefs.edit().putStringSet(FOREIGN + userId, foreign(userId).filterNot { it.startsWith(address.uppercase() + "|") }.toSet()).apply()
    }

    private fun foreign(userId: String): Set<String> = prefs.getStringSet(FOREIGN + userId, emptySet()).orEmpty().toSet()

    private companion object {
        const val TARGET = "target_address"
        const val ADDRESS = "hw_for_address_"
        const val DEVICE = "device_for_hw_"
        const val FOREIGN = "foreign_"
    }
}
