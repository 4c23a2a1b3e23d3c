/*
 * Decides whether a create failure is a definite rejection, either from an HTTP status and body or
 * by parsing an error message shaped like "HTTP 409: body".
 */
package com.belmevo.app.ui.codex

object CodexCreateRejectionPolicy {
    private val httpFailure = Regex("""^HTTP (\d{3}): ([\s\S]*)$""")

    fun provesRejected(error: Throwable): Boolean {
        // A null message or one that does not match the pattern returns false.
        val match = httpFailure.find(error.message.orEmpty()) ?: return false
        return provesRejected(match.groupValues[1].toInt(), match.groupValues[2])
    }

    fun provesRejected(httpStatus: Int, body: String): Boolean =
        when (httpStatus) {
            400, 426 -> true
            // A 409 counts only when the body names one of these two conflicts; every other
            // status, such as 500, is not proof.
            409 -> body.contains("machine_not_active") ||
                body.contains("provisional_session_mismatch")
            else -> false
        }
}
