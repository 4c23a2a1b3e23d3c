package com.belmevo.app.ui.membership

import com.belmevo.app.util.L10n

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

import org.json.JSONObject

/** One membership transition awaiting dismissal. */
data class MembershipArrival(
    val id: String,
    val kind: String,
    val style: String,
    val displayName: String,
    val effectiveAt: String,
    val expiresAt: String,
    val revertsTo: String?,
    val originalExpiresAt: String?,
) {
    /** Localized title for this arrival. */
    val title: String get() = L10n.Membership.title(kind, displayName)

    companion object {
        // getString throws JSONException when a required key is missing. optString gives "" for an
        // absent key and "null" for a JSON null, so both become Kotlin null.
        fun parse(json: JSONObject): MembershipArrival = MembershipArrival(
            id = json.getString("id"),
            kind = json.getString("kind"),
            style = json.getString("style"),
            displayName = json.getString("displayName"),
            effectiveAt = json.getString("effectiveAt"),
            expiresAt = json.getString("expiresAt"),
            revertsTo = json.optString("revertsTo").takeIf { it.isNotEmpty() && it != "null" },
            originalExpiresAt = json.optString("originalExpiresAt")
                .takeIf { it.isNotEmpty() && it != "null" },
        )

        // Input that Instant.parse rejects (not an ISO-8601 instant) yields "—" instead of
        // throwing.
        fun date(raw: String): String = runCatching {
            // Formats in Simplified Chinese or US English only, using the device zone, so the
            // shown day can differ from the UTC day.
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(if (L10n.isZh()) Locale.SIMPLIFIED_CHINESE else Locale.US)
                .withZone(ZoneId.systemDefault())
                .format(Instant.parse(raw))
        }.getOrDefault("—")
    }
}
