/*
 * Turns delivery receipt JSON into display states and keeps a tracked state from moving backwards.
 * It also picks which pending receipt keys to check again, in bounded batches that rotate through
 * the keys.
 */
package com.belmevo.app.ui.kimi

import org.json.JSONObject

object ManagedAgentReceipt {
    fun displayState(receipt: JSONObject): String {
        // An accepted delivery with a native receipt and an unavailable execution status gets its
        // own state, whatever its state field says.
        if (receipt.optString("delivery") == "accepted"
            && receipt.optString("executionStatus") == "unavailable"
            && receipt.optJSONObject("nativeReceipt") != null
        ) return "accepted_completion_unavailable"
        return receipt.optString("state", "unconfirmed")
    }

    fun merge(previous: String?, receipt: JSONObject): String {
        // handedOff is folded into dispatching before the comparison. Completed and rejected never
        // change after that.
        val next = displayState(receipt).let { if (it == "handedOff") "dispatching" else it }
        return when {
            previous == "completed" || previous == "rejected" -> previous
            previous == "accepted_completion_unavailable" && next != "completed" -> previous
            previous == "dispatching" && next == "queued" -> previous
            previous == "queued" && next == "unconfirmed" -> previous
            else -> next
        }
    }

    fun needsReconciliation(state: String) =
        state in setOf("queued", "dispatching", "unconfirmed")

    fun reconciliationBatch(
        receipts: Map<String, String>,
        after: String?,
        limit: Int = 16
    ): List<String> {
        val pending = receipts
            .filterValues(::needsReconciliation)
            .keys
            .sorted()
        if (pending.isEmpty() || limit <= 0) return emptyList()
        // The batch starts at the first key after the last one checked, and wraps to the start
        // when no key is greater. For pending keys a, b, c with after b, the result is c, a, b.
        val start = after?.let { previous ->
            pending.indexOfFirst { it > previous }.takeIf { it >= 0 } ?: 0
        } ?: 0
        return (pending.drop(start) + pending.take(start)).take(limit)
    }

    fun accepted(state: String) =
        state in setOf("queued", "dispatching", "completed", "accepted_completion_unavailable")
}
