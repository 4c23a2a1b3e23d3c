package com.belmevo.app.ui.dsh

import org.json.JSONArray

/**
 * Carries the four-part draft scope through the voice callback boundary as a JSON string target.
 */
object DshVoiceTarget {
    /** Encodes the four fields as a JSON string array. */
    fun encode(scope: DshDraftScope): String =
        JSONArray(listOf(scope.account, scope.device, scope.ownerEpoch, scope.session ?: "")).toString()

    /** Rejects non-four-tuple, non-String, blank-String, and account-mismatched payloads. */
    fun decode(target: String?, account: String): DshDraftScope? = try {
        if (target == null) {
            null
        } else {
            val array = JSONArray(target)
            // All four entries must be non-blank strings, so a scope encoded with a null session
            // (written as an empty string) decodes to null.
            val validShape = array.length() == 4 &&
                (0 until 4).all { index ->
                    array.opt(index) is String && array.getString(index).isNotBlank()
                }
            // A target from another account is dropped even when well formed.
            if (!validShape || array.getString(0) != account) {
                null
            } else {
                DshDraftScope(
                    account = array.getString(0),
                    device = array.getString(1),
                    ownerEpoch = array.getString(2),
                    session = array.getString(3),
                )
            }
        }
    } catch (e: Throwable) {
        // Malformed or non-array JSON lands here and also yields null.
        null
    }
}
