/*
 * Holds an immutable view of one observed turn: the latest snapshot, any interrupt or continuation
 * intent, and sets of retired generations, turns and owner keys used to reject stale updates.
 * observe folds each incoming snapshot in, retiring what it replaces and moving the interrupt
 * toward a final state. disconnected marks the link as not observing and downgrades a pending
 * interrupt. receipt and finishContinuation apply replies matched by request id, and workStatus
 * plus the derived flags turn the state into UI signals. Each operation returns a modified copy or
 * the same instance.
 */
package com.belmevo.app.ui.codex

/**
 * Owner keys in retiredOwners have the form generation:epoch:owner, built by string templates, so
 * null parts appear as the text "null".
 */
data class CodexObservationLifecycle(
    val snapshot: CodexObservationSnapshot? = null,
    val interrupt: CodexInterruptIntent? = null,
    val retiredGenerations: Set<String> = emptySet(),
    val retiredTurns: Set<String> = emptySet(),
    val retiredOwners: Set<String> = emptySet(),
    val canRetryInterrupt: Boolean = false,
    val continuation: CodexContinuationIntent? = null,
) {
    val observing: Boolean get() = snapshot?.observationState == "observing"
    val running: Boolean get() = snapshot?.status == "running"
    val canInterruptCurrentTurn: Boolean get() = running && !snapshot?.activeTurnId.isNullOrBlank()

    /**
     * True when the active flags report a wait for approval, for user input,
     * or a plain "waiting" state.
     */
    private fun latestEvidenceIndicatesAuthoritativeWait(): Boolean {
        return snapshot?.activeFlags.orEmpty().any {
            it == "waitingOnApproval" ||
                it == "waitingForApproval" ||
                it == "waiting_for_approval" ||
                it == "waitingOnUserInput" ||
                it == "waitingForUserInput" ||
                it == "waiting_for_input" ||
                it == "waiting"
        }
    }

    /**
     * Recovery is needed while an interrupt awaits confirmation, unless observation shows a
     * different turn now active.
     */
    val needsInterruptRecovery: Boolean
        get() = interrupt?.state in setOf("confirming", "unconfirmed") &&
            (!observing || snapshot?.activeTurnId == null || snapshot.activeTurnId == interrupt?.expectedTurnId)

    /**
     * A turn can still report running while it waits for approval or input; animation stops in
     * that case.
     */
    val animating: Boolean
        get() = observing && running &&
            !latestEvidenceIndicatesAuthoritativeWait()

    /**
     * Label priority: approval wait, then input wait, then plain "waiting", then a visible
     * workDisplay title, then activityTitle, then a default. Blank titles fall through after
     * trimming, and the result is cut to 512 characters. A non-running snapshot yields an
     * invisible status with an empty title.
     */
    fun workStatus(isChinese: Boolean, activityTitle: String? = null): CodexTurnWorkStatus {
        if (!running) return CodexTurnWorkStatus(visible = false, animating = false, title = "")
        val label = when {
            latestEvidenceIndicatesAuthoritativeWait() &&
                snapshot?.activeFlags.orEmpty().any {
                    it == "waitingOnApproval" || it == "waitingForApproval" || it == "waiting_for_approval"
                } ->
                if (isChinese) "等待批准" else "Waiting for approval"

            latestEvidenceIndicatesAuthoritativeWait() &&
                snapshot?.activeFlags.orEmpty().any {
                    it == "waitingOnUserInput" || it == "waitingForUserInput" || it == "waiting_for_input"
                } ->
                if (isChinese) "等待回答" else "Waiting for input"

            latestEvidenceIndicatesAuthoritativeWait() &&
                snapshot?.activeFlags.orEmpty().contains("waiting") ->
                if (isChinese) "等待" else "Waiting"

            else -> snapshot?.workDisplay?.takeIf { it.visible }?.title
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: activityTitle?.trim()?.takeIf { it.isNotEmpty() }
                ?: if (isChinese) "正在工作" else "Working"
        }
        return CodexTurnWorkStatus(
            visible = true,
            animating = animating,
            title = label.take(512),
        )
    }

    /**
     * A null ownerId skips the owner comparison.
     */
    fun canInterruptTarget(turnId: String, ownerId: String?): Boolean =
        observing &&
            running &&
            snapshot?.activeTurnId == turnId &&
            (ownerId == null || snapshot.ownerId == ownerId)

    /**
     * Only a pending interrupt becomes unconfirmed; any other interrupt is kept unchanged. Retry
     * stays off until a later observe enables it again.
     */
    fun disconnected(state: String = "reconnecting"): CodexObservationLifecycle =
        copy(
            snapshot = snapshot?.copy(observationState = state),
            interrupt = interrupt?.takeIf { it.pending }?.copy(state = "unconfirmed") ?: interrupt,
            canRetryInterrupt = false,
        )

    fun observe(next: CodexObservationSnapshot): CodexObservationLifecycle {
        val current = snapshot
        // Snapshots from a retired generation are dropped whole.
        if (next.generationId != null && next.generationId in retiredGenerations) return this
        // Within one generation a lower connection epoch is stale, e.g. current epoch 3 and next
        // epoch 2 leaves the state unchanged.
        if (
            current != null &&
            current.generationId == next.generationId &&
            next.connectionEpoch < current.connectionEpoch
        ) {
            return this
        }
        val nextOwner = "${next.generationId}:${next.connectionEpoch}:${next.ownerId}"
        if (nextOwner in retiredOwners) return this
        // The active turn id takes precedence and turnId is the fallback.
        val activeTurn = next.activeTurnId ?: next.turnId
        // A retired turn is accepted only with a non-running status for the same turn as current,
        // which lets its final outcome arrive.
        if (activeTurn in retiredTurns) {
            if (next.status == "running") return this
            val previous = current?.activeTurnId ?: current?.turnId
            if (activeTurn != previous) return this
        }
        val turns = retiredTurns.toMutableSet()
        val owners = retiredOwners.toMutableSet()
        val currentActive = current?.activeTurnId
        // When the active turn changes, the previous one is retired so late updates for it are
        // ignored.
        if (currentActive != null && activeTurn != null && currentActive != activeTurn) {
            turns += currentActive
        }
        // Completed, interrupted and failed turns are retired as well.
        if (next.status in setOf("completed", "interrupted", "failed") && next.turnId != null) {
            turns += next.turnId
        }
        if (
            current?.ownerId != null &&
            next.ownerId != null &&
            current.ownerId != next.ownerId
        ) {
            // A change of owner retires the previous owner's key, so that owner's later snapshots
            // are rejected.
            owners += "${current.generationId}:${current.connectionEpoch}:${current.ownerId}"
        }
        // Switching generation retires the previous one.
        val generations = if (current?.generationId != null && next.generationId != current.generationId) {
            retiredGenerations + current.generationId
        } else {
            retiredGenerations
        }
        var updatedInterrupt = interrupt
        // An unsettled interrupt whose expected turn is no longer the observed active turn becomes
        // superseded.
        if (
            updatedInterrupt != null &&
            !updatedInterrupt.settled &&
            next.observationState == "observing" &&
            activeTurn != null &&
            activeTurn != updatedInterrupt.expectedTurnId
        ) {
            updatedInterrupt = updatedInterrupt.copy(state = "superseded")
        }
        // A terminal status for the expected turn, from a matching owner when one was recorded,
        // moves the interrupt to finished or interrupted.
        if (
            updatedInterrupt != null &&
            !updatedInterrupt.settled &&
            next.observationState == "observing" &&
            next.turnId == updatedInterrupt.expectedTurnId &&
            (updatedInterrupt.ownerId == null || next.ownerId == updatedInterrupt.ownerId)
        ) {
            updatedInterrupt = when (next.status) {
                "completed", "failed" -> updatedInterrupt.copy(state = "finished")
                "interrupted" -> updatedInterrupt.copy(state = "interrupted")
                else -> updatedInterrupt
            }
        }
        // Without live observation the turn fields stay as last observed, and only the connection
        // details and state come from next. ownerId falls back to the current one.
        val projected = if (next.observationState == "observing" || current == null) next else next.copy(
            status = current.status,
            activeTurnId = current.activeTurnId,
            turnId = current.turnId,
            ownerId = next.ownerId ?: current.ownerId,
            activeFlags = current.activeFlags,
            turnStartedAt = current.turnStartedAt,
            workDisplay = current.workDisplay,
        )
        // A continuation is kept unless observation shows a different active turn.
        val continuation = continuation?.takeIf {
            next.observationState != "observing" ||
                activeTurn == null ||
                activeTurn == it.turnId
        }
        // Retry is offered only while an unconfirmed interrupt's expected turn is still observed
        // running under the matching owner.
        return copy(
            snapshot = projected,
            interrupt = updatedInterrupt,
            retiredGenerations = generations,
            retiredTurns = turns,
            retiredOwners = owners,
            canRetryInterrupt = updatedInterrupt?.state == "unconfirmed" &&
                next.observationState == "observing" &&
                next.status == "running" &&
                next.activeTurnId == updatedInterrupt.expectedTurnId &&
                (updatedInterrupt.ownerId == null || next.ownerId == updatedInterrupt.ownerId),
            continuation = continuation,
        )
    }

    /**
     * Continue is offered for an interrupted or failed turn with no active turn that no
     * continuation already targets.
     */
    val showsContinue: Boolean
        get() =
            snapshot?.status in setOf("interrupted", "failed") &&
                snapshot?.activeTurnId == null &&
                !snapshot?.turnId.isNullOrBlank() &&
                continuation?.turnId != snapshot?.turnId

    /**
     * Returns null when Continue is not shown or observation is down. showsContinue has already
     * required a non-blank turnId.
     */
    fun beginContinuation(requestId: String, now: Long): CodexObservationLifecycle? {
        if (!showsContinue || !observing) return null
        return copy(
            continuation = CodexContinuationIntent(
                requestId = requestId,
                turnId = snapshot!!.turnId!!,
                createdAt = now,
                state = "requesting",
            )
        )
    }

    /**
     * Replies with another request id, or arriving after acceptance, are ignored. "failed" clears
     * the intent so Continue reappears.
     */
    fun finishContinuation(requestId: String, state: String): CodexObservationLifecycle {
        val pending = continuation ?: return this
        if (pending.requestId != requestId || pending.state == "accepted") return this
        return copy(continuation = if (state == "failed") null else pending.copy(state = state))
    }

    fun receipt(
        requestId: String,
        expectedTurnId: String,
        state: String,
        error: String? = null,
    ): CodexObservationLifecycle {
        val intent = interrupt ?: return this
        // Receipts for another request, another turn or a settled interrupt change nothing.
        if (intent.requestId != requestId || intent.expectedTurnId != expectedTurnId || intent.settled) {
            return this
        }
        // An accepted receipt does not revive an interrupt that is already unconfirmed.
        if (intent.state == "unconfirmed" && state == "accepted") return this
        // accepted maps to confirming, and terminal states pass through. Any other reply, such as
        // an error, makes the interrupt unconfirmed.
        val mapped = when (state) {
            "accepted" -> "confirming"
            "interrupted", "finished", "rejected" -> state
            else -> "unconfirmed"
        }
        return copy(
            interrupt = intent.copy(state = mapped, error = error),
            canRetryInterrupt = false,
        )
    }
}
