package com.belmevo.app.ui.computer

import org.json.JSONObject

/**
 * A relayed link task as the phone renders it. Parsed strictly: unknown status
 * values fail closed.
 */
data class LinkTaskView(
    val linkTaskId: String,
    val status: String,          // sending|delivered|working|completed|stopped|failed|unreachable|needs_human|offline_rejected|queued_until_online
    val reason: String?,
    val sourceName: String,
    val targetDeviceId: String,
    val targetName: String,
    val targetSessionId: String?,
    val revision: Int,
    val createdAt: Double,
    val updatedAt: Double,
    val deliveredAt: Double?,
    val endedAt: Double?,
    val card: LinkProgressCard?,
    val interaction: LinkInteraction?,
    val canQueueWhenOnline: Boolean,
    /** Whether the stop was confirmed; treated as true when the field is absent. */
    val stopConfirmed: Boolean,
    /** Which receiver runs the task. */
    val engine: LinkReceiver = LinkReceiver.QUANEMEX,
    /** The caller's engine preference. */
    val engineChoice: String? = null,
) {
    /** Completed, failed, or stopped with a confirmed stop. */
    val isTerminal: Boolean
        get() = status == "completed" || status == "failed"
            || (status == "stopped" && stopConfirmed)

    /**
     * Holds the parsing rules. parse returns null instead of throwing whenever the id, status or
     * target check fails, so callers must handle a null view.
     */
    companion object {
        // These are the only accepted status strings, matched exactly and case-sensitively. Any
        // other value makes parse drop the task, so a new status has to be added here.
        private val STATUSES = setOf(
            "sending", "delivered", "working", "completed", "stopped",
            "failed", "unreachable", "needs_human", "offline_rejected",
            "queued_until_online",
        )

        // Bounded, printable.
        private val TASK_ID = Regex("^lt_[A-Za-z0-9_-]{16,64}$")

        // The whole string must match "lt_" followed by 16 to 64 letters, digits, underscores or
        // hyphens. For example, "lt_" plus 15 such characters is rejected.
        fun isValidId(id: String): Boolean = TASK_ID.matches(id)

        fun parse(j: JSONObject?): LinkTaskView? {
            if (j == null) return null
            // Checks run in order (id, then status, then target), and the first failure returns
            // null before any field is read further.
            val linkTaskId = j.str("linkTaskId")?.takeIf { isValidId(it) } ?: return null
            val status = j.str("status")?.takeIf { it in STATUSES } ?: return null
            // Source is optional: a missing source object gives an empty sourceName rather than a
            // rejection.
            val source = j.optJSONObject("source")
            // Only the presence of the target object is enforced. A missing deviceId or name
            // inside it becomes an empty string.
            val target = j.optJSONObject("target") ?: return null  // target required
            val ia = j.optJSONObject("interaction")
            // Required times and revision fall back to 0 or 0.0 when missing, while deliveredAt
            // and endedAt stay null.
            return LinkTaskView(
                linkTaskId = linkTaskId,
                status = status,
                reason = j.str("reason"),
                sourceName = (source?.str("name")) ?: "",
                targetDeviceId = target.str("deviceId") ?: "",
                targetName = target.str("name") ?: "",
                targetSessionId = j.str("targetSessionId"),
                revision = j.int("revision") ?: 0,
                createdAt = j.num("createdAt") ?: 0.0,
                updatedAt = j.num("updatedAt") ?: 0.0,
                deliveredAt = j.num("deliveredAt"),
                endedAt = j.num("endedAt"),
                card = LinkProgressCard.parse(j.optJSONObject("card")),
                interaction = ia?.let {
                    LinkInteraction(
                        interactionId = it.str("interactionId") ?: "",
                        kind = it.str("kind") ?: "",
                        state = it.str("state") ?: "",
                        handledBy = it.str("handledBy"),
                        handledByPlatform = it.str("handledByPlatform"),
                        at = it.num("at"),
                    )
                },
                canQueueWhenOnline = j.optBoolean("canQueueWhenOnline", false),
                stopConfirmed = if (j.has("stopConfirmed") && !j.isNull("stopConfirmed")) {
                    // A present value is read by optBoolean, which yields false unless the value
                    // reads as boolean true.
                    j.optBoolean("stopConfirmed")
                } else {
                    // An explicit JSON null also lands here. So a "stopped" task with no usable
                    // stopConfirmed counts as terminal in isTerminal.
                    true  // absent: treated as confirmed
                },
                engine = LinkReceiver.of(j.str("engine")),
                engineChoice = j.str("engineChoice"),
            )
        }
    }
}
