/*
 * Stores one enable flag per device skill in the device_skills preferences file, keyed by
 * "device_skill_enabled_" plus the skill's key. An absent key reads as enabled, so clear returns
 * every skill to enabled. snapshot reports all DeviceSkillId entries, including ones never set.
 */
package com.belmevo.app.ui.skills

import android.content.Context

/** Per-skill enable/disable state for device skills (default: all enabled). */
object DeviceSkillPrefs {
    private const val FILE = "device_skills"

    private fun key(id: DeviceSkillId) = "device_skill_enabled_${id.key}"

    fun isEnabled(context: Context, id: DeviceSkillId): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(key(id), true)

    fun setEnabled(context: Context, id: DeviceSkillId, enabled: Boolean) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(key(id), enabled).apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /** All skill enable flags, keyed by skill key. */
    fun snapshot(context: Context): Map<String, Boolean> =
        DeviceSkillId.entries.associate { it.key to isEnabled(context, it) }
}
