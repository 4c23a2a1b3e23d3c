package com.belmevo.app.ui.settings

import com.belmevo.app.util.L10n
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure rules for the Settings-side security-alert flow.
 *
 * Route grammar: `security:` optionally followed by an eventId.
 */
object SecurityEventPolicy {
    /**
     * This prefix is used both to build and to read routes. route(null) gives the bare
     * "security:", and eventId reads that back as null.
     */
    private const val PREFIX = "security:"

    /** True iff the push is a security push, by its category or else its route. */
    fun isSecurityPush(category: String?, route: String?): Boolean =
        category == "security" || route == "security" || isRoute(route)

    /** The eventId from a raw id or a `security:<eventId>` route, if it starts with
     *  `se_`; anything else is null. */
    fun requestEventId(raw: String?): String? {
        if (raw == null) return null
        // removePrefix leaves text without the prefix unchanged, so "se_1" and "security:se_1"
        // both give "se_1".
        val id = raw.removePrefix(PREFIX)
        // Ids that do not start with "se_" are dropped: "security:abc" gives null, so route("abc")
        // is just "security:".
        return id.takeIf { it.startsWith("se_") }
    }

    /** Build the route for a given optional eventId. */
    fun route(rawEventId: String?): String = PREFIX + (requestEventId(rawEventId) ?: "")

    /**
     * This is a prefix match, so "security:" and "security:se_1" both count, but the bare
     * "security" does not.
     */
    fun isRoute(route: String?): Boolean = route != null && route.startsWith(PREFIX)

    /** From a `security:` route, the carried eventId if it is not blank, else null. */
    fun eventId(route: String?): String? {
        if (route == null || !isRoute(route)) return null
        val id = route.removePrefix(PREFIX)
        // There is no "se_" check here, so "security:abc" returns "abc". Only an empty or blank
        // remainder becomes null.
        return id.ifBlank { null }
    }

    /** Select the event the dialog acts on: the pinned id when given, else the
     *  first unverdicted new_device_login. */
    fun pick(events: List<SecurityEvent>, eventId: String?): SecurityEvent? =
        if (eventId != null) events.firstOrNull { it.id == eventId }
        else events.firstOrNull { it.kind == "new_device_login" && it.verdict == null }

    /** The name shown to the user: the event's device name, else a generic
     *  platform label. */
    fun deviceName(event: SecurityEvent): String =
        event.deviceName ?: L10n.SecurityAlert.platformLabel(event.platform, event.deviceClass)

    /** When the event happened, formatted in Chinese or English. */
    fun time(event: SecurityEvent, zh: Boolean, zone: ZoneId = ZoneId.systemDefault()): String =
        DateTimeFormatter.ofPattern(if (zh) "M 月 d 日 HH:mm" else "MMM d, HH:mm", if (zh) Locale.CHINA else Locale.US)
            .format(Instant.ofEpochMilli(event.at).atZone(zone))

    /** Only an unverdicted event from a known device other than this one can be
     *  disowned. */
    fun canDisown(event: SecurityEvent, thisDeviceId: String?): Boolean =
        event.verdict == null
            && event.deviceId != null
            && event.deviceId != thisDeviceId

    /** True when the verdict's stop completed and no confirmation is still pending. */
    fun stopConfirmed(result: SecurityVerdictResult): Boolean =
        result.stop?.complete == true && result.stop.confirmations.none { it.state == "pending" }
}
