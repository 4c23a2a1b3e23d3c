/*
 * Derives the privacy pill from RemotePrivacyUi and maps taps and host reason strings to actions
 * and notices. tap() reuses pill(), so a tap always acts on the state the pill shows.
 */
package com.belmevo.app.ui.remote

internal object RemotePrivacyPolicy {
    fun pill(ui: RemotePrivacyUi): RemotePrivacyPill {
        // A pending change counts only while its target differs from the covering state; for
        // example, pending screen true while not covering gives TurningOn, and a matching pending
        // value falls through.
        ui.pending?.let { pending ->
            if (pending.screen != ui.isCovering) {
                return if (pending.screen) RemotePrivacyPill.TurningOn else RemotePrivacyPill.TurningOff
            }
        }
        // Without host state, an explicit unsupported flag wins over a failed lookup, and
        // StateMissing requires confirmed support and an overdue state.
        val state = ui.state ?: return when {
            ui.supported == false -> RemotePrivacyPill.Unsupported
            ui.lookupFailed -> RemotePrivacyPill.Unknown
            ui.supported == true && ui.stateOverdue -> RemotePrivacyPill.StateMissing
            else -> RemotePrivacyPill.Checking
        }
        // Any screen value other than the three listed shows Off.
        return when (state.screen) {
            "on" -> RemotePrivacyPill.On
            "applying" -> RemotePrivacyPill.TurningOn
            "failed" -> RemotePrivacyPill.Failed
            else -> RemotePrivacyPill.Off
        }
    }

    fun tap(ui: RemotePrivacyUi): RemotePrivacyAction = when (pill(ui)) {
        RemotePrivacyPill.Unsupported -> RemotePrivacyAction.Notice(RemotePrivacyNoticeKind.UpdateRequired)
        RemotePrivacyPill.Unknown -> RemotePrivacyAction.RetryLookup
        RemotePrivacyPill.Checking, RemotePrivacyPill.TurningOn, RemotePrivacyPill.TurningOff ->
            RemotePrivacyAction.None
        // With no state to copy, StateMissing sends OFF with screen set to true.
        RemotePrivacyPill.StateMissing -> RemotePrivacyAction.Send(RemotePrivacySettings.OFF.copy(screen = true))
        RemotePrivacyPill.On, RemotePrivacyPill.Off, RemotePrivacyPill.Failed -> {
            // A pending change whose target already matches the covering state still blocks
            // sending; otherwise the current settings go out with screen flipped.
            if (ui.state == null || ui.pending != null) RemotePrivacyAction.None
            else RemotePrivacyAction.Send(ui.settings.copy(screen = !ui.isCovering))
        }
    }

    /**
     * Unknown or null reasons yield no notice.
     */
    fun reasonNotice(reason: String?): RemotePrivacyNoticeKind? = when (reason) {
        "released_locally" -> RemotePrivacyNoticeKind.ReleasedLocally
        "capture_exclusion_unavailable" -> RemotePrivacyNoticeKind.CaptureExclusionUnavailable
        "display_uncovered" -> RemotePrivacyNoticeKind.DisplayUncovered
        "mute_unavailable" -> RemotePrivacyNoticeKind.MuteUnavailable
        else -> null
    }
}
