/*
 * Names the five device skills, each carrying a string key prefixed with "device.".
 */
package com.belmevo.app.ui.skills

enum class DeviceSkillId(val key: String) {
    CALENDAR("device.calendar"),
    CONTACTS("device.contacts"),
    LOCATION("device.location"),
    REMINDERS("device.reminders"),
    HEALTH("device.health"),
}
