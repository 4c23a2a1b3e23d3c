/*
 * Turns a JSON status object into a list of connection policies and a list of pending operations.
 * Each policy entry goes to AppConnectionPolicy.decode, and each pending entry is built inline.
 * Decoding is all-or-nothing: any failed check or missing field throws, and no partial status is
 * returned.
 */
package com.belmevo.app.ui.connectedapps

import org.json.JSONObject

data class AppApprovalStatus(
    val policies: List<AppConnectionPolicy>,
    val pending: List<AppPendingOperation>,
) {
    companion object {
        fun decode(value: JSONObject): AppApprovalStatus {
            // Only the v3 format is accepted, and oversized lists are rejected.
            require(value.getString("version") == "v3")
            val policies = value.getJSONArray("policies")
            val pending = value.getJSONArray("pending")
            // The limits are inclusive, so 40 policies and 20 pending entries pass. With 21
            // pending entries, an IllegalArgumentException is thrown before any entry is decoded.
            require(policies.length() <= 40 && pending.length() <= 20)
            return AppApprovalStatus(
                policies = (0 until policies.length()).map {
                    AppConnectionPolicy.decode(policies.getJSONObject(it))
                },
                pending = (0 until pending.length()).map {
                    val item = pending.getJSONObject(it)
                    AppPendingOperation(
                        item.getString("id"),
                        item.getInt("version"),
                        item.getString("tool"),
                        item.getString("connectionName"),
                        item.getLong("expiresAt"),
                        item.getString("argumentsPreview"),
                        item.getBoolean("argumentsTruncated"),
                    )
                },
            )
        }
    }
}
