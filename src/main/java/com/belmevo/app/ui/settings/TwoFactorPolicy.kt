package com.belmevo.app.ui.settings

import java.net.URLDecoder
import java.util.Base64
import org.json.JSONObject

object TwoFactorPolicy {

    /** Apply [event] to [step]; invalid pairs return [step] unchanged. */
    fun next(step: TwoFactorStep, event: TwoFactorEvent): TwoFactorStep = when {
        // Begin also restarts from Failed, so a failed enrollment can be retried.
        event == TwoFactorEvent.Begin &&
            (step == TwoFactorStep.Intro || step is TwoFactorStep.Failed) -> TwoFactorStep.Preparing

        step == TwoFactorStep.Preparing && event is TwoFactorEvent.Enrolled ->
            TwoFactorStep.Scan(event.enrollment)

        step == TwoFactorStep.Preparing && event is TwoFactorEvent.EnrollFailed ->
            TwoFactorStep.Failed(event.error)

        step is TwoFactorStep.Scan && event == TwoFactorEvent.Submit ->
            TwoFactorStep.Verifying(step.enrollment)

        step is TwoFactorStep.CodeRejected && event == TwoFactorEvent.Submit ->
            TwoFactorStep.Verifying(step.enrollment)

        step is TwoFactorStep.Verifying && event is TwoFactorEvent.Rejected ->
            TwoFactorStep.CodeRejected(step.enrollment, event.error)

        (step is TwoFactorStep.Verifying || step == TwoFactorStep.FetchingCodes) &&
            event is TwoFactorEvent.Verified ->
            TwoFactorStep.RecoveryCodes(event.codes, saved = false)

        (step is TwoFactorStep.Verifying || step == TwoFactorStep.FetchingCodes) &&
            event == TwoFactorEvent.CodesUnavailable ->
            TwoFactorStep.RecoveryUnavailable

        step == TwoFactorStep.RecoveryUnavailable && event == TwoFactorEvent.RetryCodes ->
            TwoFactorStep.FetchingCodes

        step is TwoFactorStep.RecoveryCodes && event is TwoFactorEvent.MarkSaved ->
            step.copy(saved = event.saved)

        // Finish is ignored until the user has marked the codes saved.
        step is TwoFactorStep.RecoveryCodes && step.saved && event == TwoFactorEvent.Finish ->
            TwoFactorStep.Done

        // Cancel leaves steps after verification unchanged, because the factor is already
        // verified.
        event == TwoFactorEvent.Cancel &&
            (step == TwoFactorStep.Preparing || step is TwoFactorStep.Scan ||
                step is TwoFactorStep.Verifying || step is TwoFactorStep.CodeRejected ||
                step is TwoFactorStep.Failed) -> TwoFactorStep.Intro

        else -> step
    }

    /** The factor we must remove when leaving an unverified enrollment, else null. */
    fun removesUnverifiedFactor(step: TwoFactorStep): String? = when (step) {
        is TwoFactorStep.Scan -> step.enrollment.factorId
        is TwoFactorStep.Verifying -> step.enrollment.factorId
        is TwoFactorStep.CodeRejected -> step.enrollment.factorId
        else -> null
    }

    /** Whether the step is past verification, so the user has a verified factor. */
    fun isEnrolled(step: TwoFactorStep): Boolean =
        step == TwoFactorStep.FetchingCodes ||
            step is TwoFactorStep.RecoveryCodes ||
            step == TwoFactorStep.RecoveryUnavailable ||
            step == TwoFactorStep.Done

    /**
     * "ABCDEFGHIJ" becomes "ABCD EFGH IJ"; whitespace already in the secret is removed first.
     */
    fun groupedSecret(secret: String): String =
        secret.filterNot { ch -> ch.isWhitespace() }.chunked(4).joinToString(" ")

    /**
     * Whether a fresh sign-in must be parked for a TOTP challenge instead of
     * establishing a session: the token reports `aal1` right now ([currentLevel])
     * but this identity can reach `aal2` ([nextLevel]).
     */
    fun signInNeedsSecondFactor(currentLevel: String?, nextLevel: String?): Boolean =
        currentLevel == "aal1" && nextLevel == "aal2"

    /**
     * The assurance level an access token was minted at, read from its `aal`
     * claim. Null for a malformed token or an unknown level.
     */
    fun currentLevel(accessToken: String): String? = runCatching {
        // A token without a second dot-separated part throws here, and runCatching turns that into
        // null.
        val payload = accessToken.split('.')[1]
        // Rounds the length up to a multiple of four: a 10-character payload gets two '=' and
        // becomes 12.
        val padded = payload.padEnd((payload.length + 3) / 4 * 4, '=')
        val bytes = Base64.getUrlDecoder().decode(padded)
        // A missing claim reads as "", which the level check below turns into null.
        JSONObject(String(bytes, Charsets.UTF_8)).optString("aal")
    }.getOrNull()?.takeIf { it == "aal1" || it == "aal2" }

    /**
     * "aal2" needs at least one verified TOTP factor; a null user gives "aal1".
     */
    fun nextLevel(user: JSONObject?): String =
        if (verifiedTotpFactors(user).isNotEmpty()) "aal2" else "aal1"

    /** Extracts the user's verified TOTP factors from a user payload. */
    fun verifiedTotpFactors(user: JSONObject?): List<TotpFactor> {
        val factors = user?.optJSONArray("factors") ?: return emptyList()
        return (0 until factors.length()).mapNotNull { index ->
            val factor = factors.optJSONObject(index) ?: return@mapNotNull null
            if (factor.optString("factor_type") != "totp" ||
                factor.optString("status") != "verified"
            ) {
                return@mapNotNull null
            }
            // A verified factor without an id is dropped, since nothing could refer to it.
            val id = factor.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val friendly = factor.optString("friendly_name")
                .takeIf { it.isNotBlank() && it != "null" }
            TotpFactor(id, friendly)
        }
    }

    /**
     * The QR half of the enroll response rendered as SVG markup, or null
     * when unusable. The SVG is passed through without HTML-escaping.
     */
    fun qrSvgMarkup(qrCode: String): String? {
        val trimmed = qrCode.trim()
        if (trimmed.startsWith("<svg")) return trimmed
        if (!trimmed.startsWith("data:image/svg+xml")) return null

        // Without a comma the header is the whole string and the body is empty.
        val header = trimmed.substringBefore(',')
        val body = trimmed.substringAfter(',', "")
        val decoded: String? = if (header.endsWith(";base64")) {
            runCatching { String(Base64.getDecoder().decode(body), Charsets.UTF_8) }.getOrNull()
        } else if (body.trimStart().startsWith("<")) {
            body
        } else {
            // URLDecoder turns '+' into a space, and a malformed percent escape gives null.
            runCatching { URLDecoder.decode(body, "UTF-8") }.getOrNull()
        }
        return decoded
    }
}
