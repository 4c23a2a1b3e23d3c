/*
 * Maps a user JSON object to a password capability and turns password-request errors into
 * user-facing text. Network failures reuse the login wording, and other failures fall back to
 * generic change-password text.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.remote.AuthHttpException
import com.belmevo.app.ui.login.LoginFormPolicy
import com.belmevo.app.util.L10n
import java.io.IOException
import org.json.JSONObject

internal object PasswordFormPolicy {
    fun capability(user: JSONObject): PasswordCapability {
        // A missing user_metadata object or a missing or false flag both yield NO_PASSWORD.
        val hasAppPassword = user.optJSONObject("user_metadata")
            ?.optBoolean("has_app_password") == true
        return if (hasAppPassword) {
            PasswordCapability.HAS_PASSWORD
        } else {
            PasswordCapability.NO_PASSWORD
        }
    }

    /**
     * Only status 400 means a wrong current password; 401 or 500, for example, go through
     * requestFailureMessage.
     */
    fun verifyFailureMessage(error: Throwable?): String =
        if (error is AuthHttpException && error.status == 400) {
            L10n.changePasswordCurrentIncorrect
        } else {
            requestFailureMessage(error)
        }

    /**
     * Anything that is not an IOException, including null, gets the generic change-password
     * message.
     */
    fun requestFailureMessage(error: Throwable?): String =
        if (error is IOException) {
            LoginFormPolicy.requestFailureMessage(error, false)
        } else {
            L10n.changePasswordFailed
        }

    /**
     * 4xx except 429 shows the server's message; 429, 5xx and other errors use login
     * wording.
     */
    fun setFailureMessage(error: Throwable): String =
        if (error is AuthHttpException && error.status in 400..499 && error.status != 429) {
            // A 4xx error with no message falls back to the generic text.
            error.message ?: L10n.changePasswordFailed
        } else {
            LoginFormPolicy.requestFailureMessage(error, false)
        }
}
