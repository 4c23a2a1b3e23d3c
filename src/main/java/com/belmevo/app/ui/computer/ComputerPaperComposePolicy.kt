package com.belmevo.app.ui.computer

/** Pure paper → row merge for the Computer cheatsheet: one row per transcript
 *  message, an observe row (live observation, else the embedded one), a single
 *  Delegate row per link task, and a trailing inline approval card. */
object ComputerPaperComposePolicy {
    /** Picks the view with the higher revision; a tie or a missing [b] keeps [a]. */
    fun newer(a: LinkTaskView?, b: LinkTaskView?): LinkTaskView? =
        if (a == null) b else if (b == null) a else if (a.revision < b.revision) b else a

    /** Dedup key for a progress step: its sequence number when known, else tool and timestamp. */
    fun stepKey(step: LinkProgressStep): String =
        step.seq?.let { "s$it" } ?: "t${step.tool}@${step.at.toLong()}"

    fun rows(
        messages: List<ComputerRelayMessage>,
        liveTasks: Map<String, LinkTaskView>,
        liveObservations: Map<String, ComputerObservation>,
        approval: ComputerPendingApproval?,
        approvalState: ComputerApprovalState,
        nowMs: Double,
        decode: (String) -> ComputerLinkPayload? = { ComputerLinkPayloads.decode(it) },
    ): List<ComputerPaperRow> {
        val paper = ArrayList<ComputerPaperRow>()
        val seenTasks = LinkedHashSet<String>()
        for (message in messages) {
            // The message row always comes first, even when its payload is absent or a repeated
            // task.
            paper += ComputerPaperRow(message.id, message.id, ComputerPaperRow.Kind.Message)
            when (val payload = message.linkJson?.let(decode)) {
                is ComputerLinkPayload.Observe -> {
                    // A live observation keyed by the message id replaces the embedded snapshot.
                    val observation = liveObservations[message.id] ?: payload.observation
                    paper += ComputerPaperRow(
                        "${message.id}#observe", message.id, ComputerPaperRow.Kind.Observe(
                            observation,
                            ComputerObservePolicy.isStale(observation, nowMs),
                        ),
                    )
                }
                is ComputerLinkPayload.Delegate -> {
                    // Only the first message naming a link task gets a Delegate row; later ones
                    // keep just their message row.
                    if (!seenTasks.add(payload.linkTaskId)) continue
                    // On equal revisions the live view wins over the embedded one.
                    val task = newer(liveTasks[payload.linkTaskId], payload.task)
                    paper += ComputerPaperRow(
                        "link-${payload.linkTaskId}", message.id, ComputerPaperRow.Kind.Delegate(
                            payload.linkTaskId,
                            payload.targetName,
                            task,
                            task?.let { PhoneComputerDelegatePolicy.lastStepAge(it, nowMs, true) } != null,
                        ),
                    )
                }
                null -> Unit
            }
        }
        // The approval card has no parent message and is always the last row.
        approval?.let {
            paper += ComputerPaperRow(
                "approval-${it.interactionId}", null, ComputerPaperRow.Kind.Approval(it, approvalState),
            )
        }
        return paper
    }
}
