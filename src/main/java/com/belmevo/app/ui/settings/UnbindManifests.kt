/*
 * Builds the text shown before a binding is removed, split into items that go now, items that go
 * after a grace period, items that are kept, and an optional caveat. apiMode turns a settings row
 * id into the mode key that manifest switches on, so callers map the row first and then look up
 * the manifest; ids it does not recognise pass through unchanged. badgeDate formats an ISO instant
 * as a short date with no year.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.util.L10n
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Lists what unbinding does for each row: what goes immediately, what goes after
 * a grace period, and what is retained.
 */
internal object UnbindManifests {
    /** Maps a row id to the manifest key. */
    fun apiMode(rowId: String): String = when (rowId) {
        "myopenclaw" -> "relay"
        "myhermes" -> "hermes"
        "cloud" -> "fastclaw"
        else -> rowId
    }

    /**
     * The "cc" and "codex" branches use the same texts and caveat and differ only in display name,
     * and only "fastclaw" has retained items. Any other mode gets a manifest whose display name is
     * the mode string itself, with empty lists and no caveat, so an unknown row still renders
     * instead of throwing. For example, apiMode("cloud") gives "fastclaw", which selects the one
     * branch with a retained list.
     */
    fun manifest(mode: String): UnbindManifest = when (mode) {
        "hermes" -> UnbindManifest(
            mode = mode,
            displayName = "My Hermes",
            immediate = listOf(
                L10n.unbindHermesImmediate1,
                L10n.unbindHermesImmediate2,
            ),
            grace = listOf(L10n.unbindHermesGrace),
            retained = emptyList(),
            caveat = null,
        )
        "cc" -> UnbindManifest(
            mode = mode,
            displayName = "Claude Code",
            immediate = listOf(
                L10n.unbindAgentImmediateBinding,
                L10n.unbindAgentImmediateTerms,
            ),
            grace = listOf(L10n.unbindAgentGraceSessions),
            retained = emptyList(),
            caveat = L10n.unbindAgentCrossDeviceCaveat,
        )
        "codex" -> UnbindManifest(
            mode = mode,
            displayName = "Codex",
            immediate = listOf(
                L10n.unbindAgentImmediateBinding,
                L10n.unbindAgentImmediateTerms,
            ),
            grace = listOf(L10n.unbindAgentGraceSessions),
            retained = emptyList(),
            caveat = L10n.unbindAgentCrossDeviceCaveat,
        )
        "relay" -> UnbindManifest(
            mode = mode,
            displayName = "My OpenClaw",
            immediate = listOf(L10n.unbindRelayImmediate),
            grace = listOf(L10n.unbindRelayGrace),
            retained = emptyList(),
            caveat = null,
        )
        "fastclaw" -> UnbindManifest(
            mode = mode,
            displayName = "Quanemex AI",
            immediate = listOf(L10n.unbindFastclawImmediate),
            grace = listOf(L10n.unbindFastclawGrace),
            retained = listOf(L10n.unbindFastclawRetained),
            caveat = null,
        )
        else -> UnbindManifest(mode, mode, emptyList(), emptyList(), emptyList(), null)
    }

    /** Locale-aware short date ("3月31日" / "Mar 31"); empty when the input can't be parsed. */
    fun badgeDate(iso: String, zh: Boolean = L10n.isZh(), zone: ZoneId = ZoneId.systemDefault()): String =
        try {
            // Instant.parse needs a full instant with a zone designator, so a bare local date
            // throws and the catch returns an empty string. The instant is moved into the given
            // zone before formatting, so near midnight the day shown can differ from the UTC day.
            Instant.parse(iso).atZone(zone).format(
                if (zh) DateTimeFormatter.ofPattern("M月d日", Locale.CHINA)
                else DateTimeFormatter.ofPattern("MMM d", Locale.US),
            )
        } catch (e: Exception) {
            ""
        }
}
