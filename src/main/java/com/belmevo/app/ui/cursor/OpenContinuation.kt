/*
 * Opens a continuation of a Cursor session. It first looks for an existing binding to adopt.
 * Otherwise it prepares a continuation command or reuses a stored one, submits it, polls its
 * delivery receipt until a deadline, then fetches the new binding and adopts that session. After
 * each suspending call, the run checks that the stream generation and the signed-in account are
 * unchanged, and a stale run stops there. The stored command survives until success or a failure
 * marked safe to retry, so a rerun resubmits the same intentId. CursorContinuationPreparePolicy
 * sorts errors into interrupted, still checking or shown failure.
 */
package com.belmevo.app.ui.cursor

import android.os.SystemClock
import com.belmevo.app.util.L10n
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun CursorConnectionViewModel.runOpenContinuation(
    generation: Long,
    account: String,
    origin: CursorSession,
) {
    // A lambda rather than a value, so that each call rereads streamGeneration and the current
    // user after a suspension.
    val current = { generation == streamGeneration && account == api.currentUserIdForStorage() }
    try {
        if (!current()) return
        val binding = api.getCursorBinding(origin.id).optJSONObject("binding")
        var command = store.continuationCommand(account, origin.id)
        if (!current()) return
        val cliBlock = _cliBlock.value
        when {
            // A binding with no stored command means the continuation already exists. With a
            // stored command, the flow goes on to confirm that command instead.
            binding != null && command == null -> adoptSession(generation, account, origin, binding)
            cliBlock != null -> _error.value = cliBlock.line(L10n.isZh())
            else -> {
                if (command == null) {
                    command = api.prepareCursorContinuation(
                        sessionId = origin.id,
                        capabilityRevision = origin.capabilityRevision,
                        intentId = UUID.randomUUID().toString().lowercase(Locale.ROOT),
                    )
                    // The command is not saved for a stale run. The cancellation handler rethrows
                    // this exception because current() is false there.
                    if (!current()) throw CancellationException()
                    store.saveContinuationCommand(account, origin.id, command)
                }
                val submitted = api.submitCursorPrepared(
                    sessionId = origin.id,
                    create = false,
                    body = command,
                    sourceDeviceId = origin.sourceDeviceId,
                    commandId = command.getString("intentId"),
                )

                var receipt = submitted.getJSONObject("receipt")
                if (!current()) return
                // Uses a 25-second budget on the monotonic clock. With the 500 ms delay, that
                // allows roughly 50 polls.
                val deadline = SystemClock.elapsedRealtime() + 25_000
                // Poll the delivery receipt until the handoff completes, fails or the deadline passes.
                while (receipt.optString("state") != "completed") {
                    // Every receipt must echo the submitted intentId, session and source device.
                    // Any mismatch aborts the run.
                    if (receipt.optString("intentId") != command.optString("intentId") ||
                        receipt.optString("sessionId") != origin.id ||
                        receipt.optString("sourceDeviceId") != origin.sourceDeviceId
                    ) throw IllegalStateException("Check failed.")
                    if (!current()) return
                    if (receipt.optString("state") == "failedBeforeHandoff") {
                        // The stored command is cleared only when a retry is safe, so the next
                        // attempt prepares a fresh intentId. Otherwise the same command stays for
                        // resubmission.
                        if (receipt.optBoolean("safeToRetry"))
                            store.saveContinuationCommand(account, origin.id, null)
                        // Prefers failureCode, then code, then a generic key.
                        val code = receipt.stringOrNull("failureCode")
                            ?: receipt.stringOrNull("code")
                            ?: "cursor_continuation_preparation_failed"
                        throw IllegalStateException(code)
                    }
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        throw CursorContinuationPreparePolicy.PendingCheck()
                    }
                    delay(500)
                    receipt = try {
                        api.getCursorDelivery(command.getString("intentId"))
                            .getJSONObject("receipt")
                    } catch (error: Exception) {
                        // When the policy judges an error as still checking, the previous receipt
                        // is kept and polling goes on. Cancellation and any other error leave the
                        // loop.
                        if (error is CancellationException ||
                            !CursorContinuationPreparePolicy.isStillChecking(error)) throw error
                        receipt
                    }
                }
                if (receipt.optString("intentId") != command.optString("intentId") ||
                    receipt.optString("sessionId") != origin.id ||
                    receipt.optString("sourceDeviceId") != origin.sourceDeviceId
                ) throw IllegalStateException("Check failed.")
                if (!current()) return
                val fetched = api.getCursorBinding(origin.id).getJSONObject("binding")
                if (!current()) return
                // The binding must point at the session that the receipt names as canonical.
                if (fetched.optString("sessionId") != receipt.optString("canonicalSessionId")) {
                    throw IllegalStateException("Check failed.")
                }
                // Cleared only after every check has passed, so an earlier failure leaves the
                // command for resubmission.
                store.saveContinuationCommand(account, origin.id, null)
                adoptSession(generation, account, origin, fetched)
            }
        }
    } catch (error: CancellationException) {
        // A timeout cancellation switches to background checking. Any other cancellation is
        // rethrown so coroutine cancellation still propagates.
        if (current() && CursorContinuationPreparePolicy.isObservationLoss(error)) {
            continuationPrepareInterrupted = true
        } else if (error is TimeoutCancellationException) {
            if (current()) keepCheckingContinuation(generation)
        } else {
            throw error
        }
    } catch (error: Exception) {
        // Errors from a stale run are dropped without touching any UI state.
        if (current()) {
            if (CursorContinuationPreparePolicy.isObservationLoss(error)) {
                continuationPrepareInterrupted = true
            } else if (CursorContinuationPreparePolicy.isStillChecking(error)) {
                keepCheckingContinuation(generation)
            } else {
                // Resets the automatic check counter before showing the localized failure text.
                continuationAutoChecks = 0
                _error.value = CursorContinuationPreparePolicy.failureText(
                    error.message.orEmpty(),
                    L10n.isZh(),
                )
            }
        }
    } finally {
        // Only a current run clears the opening flag, so a stale run cannot clear the flag of a
        // newer one.
        if (current()) _openingContinuation.value = false
    }
}

/**
 * Validates the binding against the origin, loads the bound session, merges it into the list and
 * selects it.
 */
private suspend fun CursorConnectionViewModel.adoptSession(
    generation: Long,
    account: String,
    origin: CursorSession,
    binding: JSONObject,
) {
    if (generation != streamGeneration || account != api.currentUserIdForStorage()) return
    val sessionId = binding.stringOrNull("sessionId")
        ?: throw IllegalArgumentException("Required value was null.")
    // Rejects a binding from another origin or device, and any provisional session id.
    if (binding.stringOrNull("originSessionId") != origin.id ||
        binding.stringOrNull("sourceDeviceId") != origin.sourceDeviceId ||
        CursorNewSessionAdoptPolicy.isProvisional(sessionId)
    ) throw IllegalStateException("Check failed.")
    val loaded = api.getCursorSession(sessionId).getJSONObject("session")
    val loadedSession = CursorSession.fromJson(loaded)
    if (generation != streamGeneration || account != api.currentUserIdForStorage()) return
    if (loadedSession.sourceDeviceId != origin.sourceDeviceId) {
        throw IllegalStateException("Check failed.")
    }
    // Carries the origin's title and repository onto the loaded session and links it back to the
    // origin id.
    val canonical = loadedSession.copy(
        originSessionId = origin.id,
        title = origin.title,
        repositoryId = origin.repositoryId,
        repositoryName = origin.repositoryName,

    )
    // Drops any existing entry with this id before appending, so the list holds one copy.
    _sessions.value = CursorContinuationListPolicy.merge(
        _sessions.value,
        _sessions.value.filterNot { it.id == sessionId } + canonical,
    )
    _error.value = null
    continuationAutoChecks = 0
    select(canonical)
    // Cleared only after a successful select, so any earlier throw leaves the interrupted state as
    // it was.
    continuationPrepareInterrupted = false
}

/**
 * Wraps openContinuation as a no-argument function value.
 */
internal class OpenContinuation(
    private val viewModel: CursorConnectionViewModel
) : () -> Unit {
    override operator fun invoke() {
        viewModel.openContinuation()
    }
}
