/*
 * Cancels a queued operation: DshCancellationPolicy builds a payload, the id is marked as
 * cancelling, and a "cancel" rpc is sent. A "queued_cancelled" reply records a rejected receipt,
 * publishes and removes the journal entry. Any other reply asks the user to wait, and a failure
 * invalidates the projection. All state changes go through updateQueuedState.
 */
package com.belmevo.app.ui.dsh

import java.util.concurrent.CancellationException

internal suspend fun DshStore.cancelQueuedOperation(
    operationId: String,
    expected: DshCommandIdentity,
) {
    val identity = identity()
    val ready = current(expected) && state.value.canAct
    val ledger = projection?.queuedOperationIds ?: emptySet()
    val payload =
        DshCancellationPolicy.queuedPayload(
            operationId,
            expected,
            identity,
            ready,
            ledger,
            state.value.cancellingQueued,
        ) ?: return
    // The id is added before the rpc, and this set is passed to the policy on later calls while
    // the request is in flight.
    updateQueuedState { value ->
        value.copy(cancellingQueued = value.cancellingQueued + operationId)
    }
    try {
        val response = rpc("cancel", payload)
        // The rpc suspends, so current(expected) is checked again; if it fails, the reply is
        // dropped and the finally block also leaves the mark in place.
        if (!current(expected)) return
        if (response.optString("state") == "queued_cancelled") {
            projection?.recordReceipt(operationId, "rejected")
            publish()
            removeJournal(operationId, expected.account)
            if (current(expected)) {
                updateQueuedState { value ->
                    value.copy(
                        notice =
                            copy(
                                "该排队项已取消",
                                "This queued operation was cancelled.",
                            ),
                    )
                }
            }
        } else {
            updateQueuedState { value ->
                value.copy(
                    notice =
                        copy(
                            "已请求取消该排队项，等待电脑确认",
                            "Cancellation requested for this queued operation; waiting for computer confirmation.",
                        ),
                )
            }
        }
    } catch (error: CancellationException) {
        // Coroutine cancellation is passed on rather than treated as a failed request.
        throw error
    } catch (error: Exception) {
        if (current(expected)) {
            projection?.invalidate()
            publish()
            updateQueuedState { value ->
                value.copy(
                    notice =
                        copy(
                            "取消状态尚未确认，请刷新核实",
                            "Cancellation is unconfirmed. Refresh to verify.",
                        ),
                )
            }
        }
    } finally {
        if (current(expected)) {
            updateQueuedState { value ->
                value.copy(cancellingQueued = value.cancellingQueued - operationId)
            }
        }
    }
}

/**
 * Retries the transform on the latest value until compareAndSet succeeds, so concurrent updates to
 * mutable are not lost; the transform may run more than once.
 */
private inline fun DshStore.updateQueuedState(transform: (DshState) -> DshState) {
    while (true) {
        val current = mutable.value
        val next = transform(current)
        if (mutable.compareAndSet(current, next)) return
    }
}
