/*
 * Picks out the delivered notifications that a withdraw request names, for one account. eventIds
 * turns a raw comma list into accepted ids, which matches compares with each item's eventId;
 * matchesControl compares controlId instead. Accounts compare case-insensitively, and an item with
 * no account never matches.
 */
package com.belmevo.app.service

object PushWithdrawPolicy {
    private val DIGEST = Regex("^[0-9a-f]{64}$")
    private val SECURITY = Regex("^security:se_[A-Za-z0-9_-]{1,64}$")

    data class Delivered(
        val tag: String?,
        val id: Int,
        val account: String?,
        val eventId: String?,
        val controlId: String?
    )

    /**
     * Pieces that fail both patterns are dropped before the cap of 20 applies, so "x,<64 hex>"
     * yields one id. Null input gives an empty list.
     */
    fun eventIds(raw: String?): List<String> =
        raw?.split(",")
            ?.filter { it.matches(DIGEST) || it.matches(SECURITY) }
            ?.take(20)
            .orEmpty()

    fun matches(delivered: List<Delivered>, eventIds: List<String>, account: String): List<Delivered> {
        val ids = eventIds.toSet()
        return delivered.filter { item ->
            val eventId = item.eventId
            val itemAccount = item.account
            itemAccount != null &&
                itemAccount.equals(account, ignoreCase = true) &&
                eventId != null && (eventId in ids || "security:$eventId" in ids)
        }
    }

    fun matchesControl(delivered: List<Delivered>, controlId: String, account: String): List<Delivered> =
        delivered.filter { item ->
            val itemAccount = item.account
            itemAccount != null &&
                itemAccount.equals(account, ignoreCase = true) &&
                item.controlId == controlId
        }
}
