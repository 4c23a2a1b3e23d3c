package com.belmevo.app.ui.settings

/** Events of the two-factor setup flow. */
sealed class TwoFactorEvent {
    /**
     * Begin, Submit and Cancel carry no data. As data objects each has a single instance, so
     * matching needs no properties and toString prints the plain name.
     */
    data object Begin : TwoFactorEvent()
    data object Submit : TwoFactorEvent()
    data object Cancel : TwoFactorEvent()

    /** Enrolment accepted. */
    data class Enrolled(val enrollment: TwoFactorEnrollment) : TwoFactorEvent()

    /** Enrolment refused, carrying the error. */
    data class Rejected(val error: TwoFactorError) : TwoFactorEvent()

    /** Enrolment failed, carrying the error. */
    data class EnrollFailed(val error: TwoFactorError) : TwoFactorEvent()

    /** The code was confirmed and the codes arrived. */
    data class Verified(val codes: List<String>) : TwoFactorEvent()

    /** Reports whether the codes were saved. */
    data class MarkSaved(val saved: Boolean) : TwoFactorEvent()

    /** Ends the flow. */
    data object Finish : TwoFactorEvent()

    /** The codes are not available. */
    data object CodesUnavailable : TwoFactorEvent()

    /** Retries getting the codes. */
    data object RetryCodes : TwoFactorEvent()
}
