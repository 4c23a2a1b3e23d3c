/*
 * Turns delivery failure codes into localized reason text and chooses which reason a delivery
 * keeps as new codes arrive. Only codes in the known set can replace a reason, and unlisted codes
 * give null text. Error text with the legacy marker becomes the attachment-unavailable code, so it
 * shows the same message.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.media.PhoneMediaSendFailure
import com.belmevo.app.util.L10n

object CodexDeliveryFailure {
    const val COMPUTER_OFFLINE = "bridge_offline"
    const val SESSION_NOT_FOUND = "session_not_found"
    const val ATTACHMENT_UNAVAILABLE = "attachment_unavailable"
    const val MEDIA_TOO_LARGE = "media_too_large"
    const val MEDIA_NOT_ACCEPTED = "media_not_accepted"
    const val WAITING_EXPIRED = "waiting_expired"

    // Legacy error text that marks a failed image delivery.
    private const val LEGACY_IMAGE_RED_CARD = "图片没能传到电脑"

    /**
     * The four account codes appear only here and in reasonText, so a new code must be added to
     * both before it can be shown.
     */
    private val KNOWN = setOf(
        COMPUTER_OFFLINE,
        SESSION_NOT_FOUND,
        ATTACHMENT_UNAVAILABLE,
        MEDIA_TOO_LARGE,
        MEDIA_NOT_ACCEPTED,
        WAITING_EXPIRED,
        "codex_account_changed",
        "codex_account_unverified",
        "codex_login_required",
        "codex_account_syncing",
    )

    fun isKnown(code: String?): Boolean = code != null && code in KNOWN

    // A known incoming code wins; otherwise an existing failure keeps its reason.
    fun nextReason(current: String?, alreadyFailed: Boolean, incoming: String?): String? =
        when {
            isKnown(incoming) -> incoming
            alreadyFailed -> current
            else -> null
        }

    fun reasonText(code: String?): String? = when (code) {
        COMPUTER_OFFLINE -> L10n.codexDeliveryComputerOffline
        SESSION_NOT_FOUND -> L10n.codexDeliverySessionNotFound
        // Takes the shared media-send message in the current language, marked as retryable.
        ATTACHMENT_UNAVAILABLE -> PhoneMediaSendFailure.AttachmentUnavailable.message(
            L10n.isZh,
            retryable = true,
        )
        MEDIA_TOO_LARGE -> L10n.codexDeliveryMediaTooLarge
        MEDIA_NOT_ACCEPTED -> L10n.codexDeliveryMediaNotAccepted
        WAITING_EXPIRED -> L10n.codexDeliveryWaitingExpired
        "codex_login_required" -> L10n.codexLoginRequired
        "codex_account_syncing" -> L10n.codexAccountSyncing
        "codex_account_changed" -> L10n.codexAccountChanged
        "codex_account_unverified" -> L10n.codexAccountUnverified
        else -> null
    }

    /**
     * A plain substring match, so the marker anywhere in the text counts.
     */
    fun legacyMediaFailure(errorText: String): String? =
        if (errorText.contains(LEGACY_IMAGE_RED_CARD)) ATTACHMENT_UNAVAILABLE else null
}
