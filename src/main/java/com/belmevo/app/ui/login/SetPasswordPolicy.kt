/*
 * Decides whether to prompt a user to set an app password, and checks the new password. The JSON
 * overload gathers provider names from identities[].provider and app_metadata.providers into one
 * set and reads user_metadata.has_app_password. It then defers to the flat overload, which prompts
 * only when the prompt isn't dismissed, there is no app password and no "email" provider.
 */
package com.belmevo.app.ui.login

import org.json.JSONObject

internal object SetPasswordPolicy {
    const val MIN_LENGTH = 8

    fun needsPrompt(
        hasAppPassword: Boolean,
        providers: Collection<String>,
        dismissed: Boolean,
    ): Boolean = !dismissed && !hasAppPassword && "email" !in providers

    fun needsPrompt(user: JSONObject, dismissed: Boolean): Boolean {
        val providers = buildSet {
            user.optJSONArray("identities")?.let { identities ->
                for (index in 0 until identities.length()) {
                    identities.optJSONObject(index)
                        ?.optString("provider")
                        ?.takeIf { it.isNotBlank() }
                        ?.let(::add)
                }
            }
            user.optJSONObject("app_metadata")
                ?.optJSONArray("providers")
                ?.let { values ->
                    for (index in 0 until values.length()) {
                        values.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                    }
                }
        }

        // If user_metadata is missing, the result is null, and "== true" turns that into false.
        val hasAppPassword = user.optJSONObject("user_metadata")
            ?.optBoolean("has_app_password") == true

        return needsPrompt(
            hasAppPassword = hasAppPassword,
            providers = providers,
            dismissed = dismissed,
        )
    }

    /**
     * Empty is not "too short", so no error shows before typing, while "abc" is too short.
     */
    fun tooShort(password: String): Boolean = password.isNotEmpty() && password.length < MIN_LENGTH

    fun canSubmit(password: String, confirm: String, loading: Boolean): Boolean =
        !loading &&
            password.length >= MIN_LENGTH &&
            confirm.isNotEmpty() &&
            password == confirm
}
