package com.belmevo.app.ui.settings

/**
 * The steps of the TOTP enrollment wizard.
 */
sealed class TwoFactorStep {
    /** The description screen before a factor has been provisioned. */
    data object Intro : TwoFactorStep()

    /** The factor is being provisioned. */
    data object Preparing : TwoFactorStep()

    /** A factor is provisioned and awaiting the code. */
    data class Scan(val enrollment: TwoFactorEnrollment) : TwoFactorStep()

    /** Submitting the code for the provisioned factor. */
    data class Verifying(val enrollment: TwoFactorEnrollment) : TwoFactorStep()

    /** The code was rejected; the enrollment is kept so the user can retry without restarting. */
    data class CodeRejected(val enrollment: TwoFactorEnrollment, val error: TwoFactorError) : TwoFactorStep()

    /** No recovery codes are available to show. */
    data object RecoveryUnavailable : TwoFactorStep()

    /** Recovery codes are being fetched. */
    data object FetchingCodes : TwoFactorStep()

    /** The recovery codes the user must save. */
    data class RecoveryCodes(
        val codes: List<String>,
        /** Whether the user confirmed keeping a copy. */
        val saved: Boolean,
    ) : TwoFactorStep() {
        // Only the count is printed so the codes themselves never end up in logs.
        override fun toString(): String = "RecoveryCodes(count=${codes.size}, saved=$saved)"
    }

    /** Enrollment finished. */
    data object Done : TwoFactorStep()

    /** A step that can't advance. */
    data class Failed(val error: TwoFactorError) : TwoFactorStep()
}
