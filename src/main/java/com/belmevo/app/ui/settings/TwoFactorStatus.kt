/*
 * Turns a status JSON object into a TwoFactorStatus, reading the totp section for the enrolled
 * flag and factor list and the recoveryCodes section for the remaining count, and skipping
 * malformed entries instead of throwing.
 */
package com.belmevo.app.ui.settings

import org.json.JSONObject

/** Authenticator factors on the account. */
data class TwoFactorStatus(
    val enrolled: Boolean,
    val factors: List<TotpFactor>,
    val recoveryCodesRemaining: Int?,
) {
    companion object {
        /** Tolerant: a missing/malformed section reads as not enrolled rather than throwing. */
        fun parse(j: JSONObject): TwoFactorStatus {
            val totp = j.optJSONObject("totp")
            val arr = totp?.optJSONArray("factors")
            val factors = if (arr == null) emptyList() else buildList {
                for (i in 0 until arr.length()) {
                    // Non-object entries and entries without a non-blank id are skipped, so the
                    // list may be shorter than the array.
                    val f = arr.optJSONObject(i) ?: continue
                    val id = f.optString("id").takeIf { it.isNotBlank() } ?: continue
                    // A blank name or the literal text null becomes a null friendlyName.
                    add(TotpFactor(id, f.optString("friendlyName").takeIf { it.isNotBlank() && it != "null" }))
                }
            }
            val rc = j.optJSONObject("recoveryCodes")
            return TwoFactorStatus(
                enrolled = totp?.optBoolean("enrolled", false) ?: false,
                factors = factors,
                // Absent/null ⇒ unknown (null), never a fabricated 0.
                recoveryCodesRemaining = if (rc == null || !rc.has("remaining") || rc.isNull("remaining"))
                    null else rc.optInt("remaining"),
            )
        }
    }
}
