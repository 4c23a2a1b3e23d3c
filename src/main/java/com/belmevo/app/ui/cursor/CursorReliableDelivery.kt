/*
 * Moves pending cursor sends for the signed-in account through to delivery. It seals and posts
 * each send, polls for its delivery receipt, and resubmits sends that are waiting for the network
 * when connectivity changes or the retry ticker fires. Most public entry points run through an
 * AccountWorkOwner, so they are tied to the current account and can be paused and joined for an
 * account reset. The `posting` set marks intents with a submit in progress, and `checks` holds at
 * most one live receipt poll per intent. A successful submit leads to recordReceipt, which can
 * adopt a canonical session and drain sends waiting for a binding; each of these steps ends by
 * mirroring state onto the linked voice recording.
 */
package com.belmevo.app.ui.cursor

import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.local.VoiceRecordingDao
import com.belmevo.app.data.remote.AccountWorkOwner
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.util.AgentSendRetryTicker
import com.belmevo.app.util.NetworkMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlinx.coroutines.delay
import java.util.UUID

// Delivers pending cursor sends for the current account, retrying them when the
// network comes back and pausing around an account reset.
@Singleton
class CursorReliableDelivery @Inject constructor(
    private val api: QuanemexCloudAPI,
    internal val store: CursorSessionStore,
    private val prefs: PreferencesManager,
    private val keyStore: E2EKeyStore,
    private val voiceDao: VoiceRecordingDao,
    private val accounts: AccountSubscriptionStore,
    private val network: NetworkMonitor,
) {
    /**
     * SupervisorJob keeps one failed child coroutine (a submit, a poll or a collector) from
     * cancelling the others; all work starts on the IO dispatcher.
     */
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The lambda reads the current account on demand, so the owner always compares against the
     * latest account state rather than a value captured at construction.
     */
    private val work = AccountWorkOwner(scope) {
        accounts.state.value.account
    }
    /**
     * The set is synchronized because submits for different intents run concurrently on IO
     * threads; `add` returning false is what rejects a second concurrent submit of the same
     * intent.
     */
    private val posting = Collections.synchronizedSet(LinkedHashSet<String>())
    /**
     * A plain LinkedHashMap that is not thread-safe by itself; reconcile reads and writes it only
     * inside `synchronized(checks)`.
     */
    internal val checks = LinkedHashMap<String, Job>()
    /**
     * The ticker is given a predicate for "is anything waiting for the network" and resumeWaiting
     * as its retry action.
     */
    private val networkRetryTicker = AgentSendRetryTicker(
        scope = scope,
        hasWaitingWork = ::hasNetworkWaiting,
        retry = ::resumeWaiting,
    )

    init {
        scope.launch {
            // drop(1) skips the first value collected, so only later invalidations can kick the
            // ticker, and only while the current account still has a network-waiting send.
            store.invalidations.drop(1).collect {
                accounts.state.value.account.userId?.let { account ->
                    val pending = store.loadPending(account)
                    if (pending.any { it.waitingForNetwork }) {
                        networkRetryTicker.kick()
                    }
                }
            }
        }
        scope.launch {
            // Every emission triggers resumeWaiting, whatever value it carries; resumeWaiting
            // itself decides which sends to submit or expire.
            network.available.collect {
                resumeWaiting()
            }
        }
        // Kicks the ticker once at construction, so sends already stored as waiting for the
        // network are picked up without waiting for an invalidation.
        networkRetryTicker.kick()
    }

    /**
     * Returns null when the owner's current account has no userId; callers treat null as "nothing
     * to do".
     */
    internal suspend fun accountId(): String? = work.requireCurrent().userId

    suspend fun pauseForAccountReset() {
        work.pauseAndJoin()
    }

    fun resumeAfterAccountReset() = work.resume()

    /**
     * `== true` turns the null result for a missing userId into false.
     */
    private fun hasNetworkWaiting(): Boolean =
        accounts.state.value.account.userId?.let { account ->
            store.loadPending(account).any { it.waitingForNetwork }
        } == true

    suspend fun submit(intentId: String, retry: Boolean = false) {
        work.run {
            submitOwned(intentId, retry)
        }
    }

    // Posts one pending cursor send: verifies its source device, builds and seals the prompt with
    // its attachments, submits it and records the receipt. Failures are stored on the pending send.
    // Every step stops quietly once the account scope has been invalidated.
    private suspend fun submitOwned(intentId: String, retry: Boolean) {
        // The account and the invalidation value are captured before any work, and
        // submitOwnedScopeValid compares against both after every suspension.
        val accountId = accountId() ?: return
        val invalidationAtStart = store.invalidations.value
        // A second submit of an intent already in `posting` returns here, before the try, so its
        // finally cannot remove the other caller's entry.
        if (!posting.add(intentId)) return
        try {
            var pending = store.loadPending(accountId).firstOrNull { it.intentId == intentId } ?: return
            // `&&` binds tighter than `||`, so a submitted send is skipped unless both `retry` and
            // `canRetry` hold. For example, submitted=true with retry=false returns, and so does
            // submitted=true with retry=true but canRetry=false.
            if (pending.preparingAttachments || pending.waitingForBinding || pending.submitted && (!retry || !pending.canRetry)) return
            // A new session takes the status's selected device, and an existing session takes its
            // recorded source device. A missing value makes `check` throw, and the catch below
            // stores that as a failure.
            if (pending.sourceDeviceId.isBlank() && !pending.submitted) {
                val sourceDeviceId = if (pending.create) {
                    api.getCursorStatus().stringOrNull("selectedDeviceId")
                } else {
                    api.getCursorSession(pending.sessionId).optJSONObject("session")?.stringOrNull("sourceDeviceId")
                }
                check(!sourceDeviceId.isNullOrBlank()) { "Cursor source device could not be verified" }
                if (!submitOwnedScopeValid(this, accountId, invalidationAtStart)) return
                // updatePending returns null when the send has been removed meanwhile, which ends
                // the submit.
                pending = store.updatePending(accountId, intentId) { it.copy(sourceDeviceId = sourceDeviceId) } ?: return
            }
            // Sealing runs only once. A retry of an already sealed send reuses the same sealed
            // body and deliveryAttempt.
            if (pending.sealedBody == null) {
                if (pending.create && prefs.e2eProtectionRequired) {
                    // The selected device is checked before and after prepareAtomicCreate, so a
                    // device switch during key preparation fails the send instead of sealing for
                    // the wrong device.
                    check(api.getCursorStatus().stringOrNull("selectedDeviceId") == pending.sourceDeviceId) { "Cursor source device changed" }
                    if (!submitOwnedScopeValid(this, accountId, invalidationAtStart)) return
                    keyStore.prepareAtomicCreate(api, "cursor", pending.sessionId)
                    check(api.getCursorStatus().stringOrNull("selectedDeviceId") == pending.sourceDeviceId) { "Cursor source device changed" }
                }
                val parts = mutableListOf<String>()
                // Blank text is left out, and parts are joined by blank lines. Text "hi" plus one
                // attachment gives "hi\n\n" followed by the attachment link.
                pending.text.takeUnless { it.isBlank() }?.let { parts.add(it) }
                for (attachment in pending.attachments) {
                    val bytes = withContext(Dispatchers.IO) { store.readAttachment(attachment) }
                    // The scope is rechecked after each read and each upload, so an account reset
                    // mid-loop stops further uploads.
                    if (!submitOwnedScopeValid(this, accountId, invalidationAtStart)) return
                    val upload = api.uploadBridgeMedia("cursor", bytes, attachment.filename, attachment.mimeType, pending.sessionId)
                    if (!submitOwnedScopeValid(this, accountId, invalidationAtStart)) return
                    // Encrypted uploads are referenced through a phone media reference; plain
                    // uploads use the returned URL directly.
                    val url = if (upload.encrypted) api.phoneMediaReference(upload.url, attachment.filename, attachment.mimeType) else upload.url
                    parts.add(CursorAttachmentMarkdown.link(attachment.filename, attachment.mimeType, url))
                }
                val prompt = parts.joinToString("\n\n")
                if (!submitOwnedScopeValid(this, accountId, invalidationAtStart)) return
                val prepared = if (pending.create) api.prepareCursorCreate(pending.workspace, prompt, pending.capabilityRevision, pending.intentId, pending.model, pending.sourceDeviceId) else api.prepareCursorPrompt(pending.sessionId, prompt, pending.capabilityRevision, pending.intentId, pending.model)
                if (!submitOwnedScopeValid(this, accountId, invalidationAtStart)) return
                // A fresh lowercase UUID is stored as deliveryAttempt with each sealing; reconcile
                // passes it to getCursorDelivery when looking up the receipt.
                pending = store.updatePending(accountId, intentId) { it.copy(sealedBody = prepared.toString(), deliveryAttempt = UUID.randomUUID().toString().lowercase()) } ?: return
            }
            if (!submitOwnedScopeValid(this, accountId, invalidationAtStart)) return
            // The send is marked submitted before the network call. A crash or failure mid-call
            // therefore leaves it for reconcile or afterFailure to resolve. The first sentAt is
            // kept across retries.
            val submitting = store.updatePending(accountId, intentId) { it.copy(submitted = true, localFailure = null, sentAt = it.sentAt ?: System.currentTimeMillis()) } ?: return
            val submitted = api.submitCursorPrepared(submitting.sessionId, submitting.create, JSONObject(requireNotNull(submitting.sealedBody)), submitting.sourceDeviceId, requireNotNull(submitting.deliveryAttempt))
            if (!submitOwnedScopeValid(this, accountId, invalidationAtStart)) return
            // An admission rejection resets the send to unsent with the rejection state. The early
            // return still runs the finally block.
            CursorSubmitOutcome.admissionRejection(submitted)?.let { state -> store.updatePending(accountId, intentId) { CursorUnsentPolicy.reset(it, state, System.currentTimeMillis()) }; return }
            // The receipt is optional here; when it is absent, the reconcile started in finally
            // polls for it.
            submitted.optJSONObject("receipt")?.let { recordReceipt(accountId, CursorDeliveryReceipt.fromJson(it)) }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so it is never recorded as a delivery failure.
            throw cancellation
        } catch (exception: Exception) {
            // A failure is stored only if the same account and invalidation value are still
            // current; otherwise the store may belong to a reset scope.
            if (submitOwnedScopeValid(this, accountId, invalidationAtStart)) {
                store.updatePending(accountId, intentId) { CursorSubmitOutcome.afterFailure(it, exception, System.currentTimeMillis()) }
            }
        } finally {
            // Runs on every exit from the try, including early returns. It frees the intent for a
            // later submit and lets the ticker re-evaluate waiting work.
            posting.remove(intentId)
            networkRetryTicker.kick()
            if (submitOwnedScopeValid(this, accountId, invalidationAtStart)) {
                synchronizeVoice(accountId, intentId)
                reconcile(intentId)
            }
        }
    }

    /**
     * Not suspending: for each network-waiting send it either launches a submit under the captured
     * account or expires the send via CursorUnsentPolicy.
     */
    fun resumeWaiting() {
        val account = accounts.state.value.account
        val userId = account.userId ?: return
        val now = System.currentTimeMillis()
        store.loadPending(userId)
            .filter(CursorPendingSend::waitingForNetwork)
            .forEach { send ->
                if (CursorUnsentPolicy.autoSubmits(send, now)) {
                    // Launching with the captured account, rather than submitting inline, lets the
                    // owner refuse or cancel the work if the account changes.
                    work.launch(account) { submit(send.intentId) }
                } else {
                    store.updatePending(userId, send.intentId) { CursorUnsentPolicy.expireWaiting(it, now) }
                }
            }
    }

    fun reconcile(intentId: String) {
        val account = accounts.state.value.account
        val userId = account.userId ?: return
        synchronized(checks) {
            // A poll that is still active blocks a new one for the same intent; a finished or
            // cancelled job is replaced.
            if (checks[intentId]?.isActive == true) return
            val job = work.launch(account) {
                // With 38 attempts, attempts 0–29 wait 400 ms each (12 s). Attempts 30–33 wait 2,
                // 4, 8 and 16 s, and 34–37 are capped at 30 s, about 162 s of waiting in total.
                repeat(38) { attempt ->
                    val send = store.loadPending(userId)
                        .firstOrNull { it.intentId == intentId }
                        ?: return@launch
                    // Polling stops once the send is gone, has been reset to unsubmitted, or has a
                    // settled receipt.
                    if (!send.submitted || send.receiptSettled) return@launch
                    // Poll quickly at first, then back off exponentially up to 30 s.
                    delay(
                        if (attempt < 30) {
                            400L
                        } else {
                            (2000L shl (attempt - 30)).coerceAtMost(30000L)
                        },
                    )
                    // The account is rechecked after the delay because the user may have switched
                    // accounts while this coroutine slept.
                    if (accountId() != userId) return@launch
                    try {
                        val body = api.getCursorDelivery(intentId, send.deliveryAttempt)
                        // Accepts a receipt either nested under "receipt" or as the whole body.
                        val receiptJson = body.optJSONObject("receipt") ?: body
                        recordReceipt(
                            userId,
                            CursorDeliveryReceipt.fromJson(receiptJson),
                        )
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        if (accountId() == userId) {
                            // A failed lookup never fails the send directly; markNeverRegistered
                            // resets it only when the failure proves it was never sent.
                            markNeverRegistered(userId, intentId, error)
                        }
                    }
                }
            } ?: return
            checks[intentId] = job
        }
    }

    /**
     * Whether the intent is currently being posted is passed to the lookup, since a send in flight
     * cannot yet be proven unsent.
     */
    private suspend fun markNeverRegistered(accountId: String, intentId: String, failure: Exception) {
        val updated = store.updatePending(accountId, intentId) { pending ->
            if (CursorDeliveryLookup.provesUnsent(pending, failure, intentId in posting)) {
                CursorUnsentPolicy.reset(pending, "cursor_delivery_not_found", System.currentTimeMillis())
            } else {
                pending
            }
        } ?: return
        // The voice recording is updated only when the send was actually reset to unsubmitted.
        if (!updated.submitted) synchronizeVoice(accountId, intentId)
    }

    /**
     * Restarts both kinds of outstanding work: sends waiting for the network, and submitted sends
     * whose receipt has not settled.
     */
    fun resumePending() {
        val account = accounts.state.value.account.userId ?: return
        resumeWaiting()
        store.loadPending(account)
            .filter { it.submitted && !it.receiptSettled }
            .forEach { reconcile(it.intentId) }
    }

    suspend fun recordReceipt(accountId: String, received: CursorDeliveryReceipt) =
        work.run { recordReceiptOwned(accountId, received) }

    private suspend fun recordReceiptOwned(accountId: String, received: CursorDeliveryReceipt) {
        // Receipts for a different account than the current one are dropped.
        if (this.accountId() != accountId) return
        val pending = store.loadPending(accountId)
            .firstOrNull { it.intentId == received.intentId } ?: return
        // A receipt applies only if it matches the send's session and its non-blank source device;
        // any mismatch is ignored silently.
        if (pending.sessionId != received.sessionId ||
            pending.sourceDeviceId.isBlank() ||
            pending.sourceDeviceId != received.sourceDeviceId
        ) {
            return
        }
        // Merges with the snapshot for the rekey and adoption below, then merges again inside the
        // update, so a receipt stored meanwhile is not overwritten.
        val receipt = pending.receipt?.merge(received) ?: received
        store.updatePending(accountId, pending.intentId) { current ->
            val merged = current.receipt?.merge(receipt) ?: receipt
            current.copy(receipt = merged, lastCheckedAt = System.currentTimeMillis())
        }
        if (pending.create && prefs.e2eProtectionRequired) {
            // For end-to-end protected creates, session keys follow the canonical session id once
            // the receipt reports it.
            receipt.canonicalSessionId?.let { keyStore.rekeySession(pending.sessionId, it) }
        }
        synchronizeVoice(accountId, pending.intentId)
        val canonical = receipt.canonicalSessionId ?: return
        // Canonical-session adoption applies only to creates or to sends whose origin paper is
        // provisional. A canonical id that is itself provisional is ignored.
        if (!pending.create &&
            !CursorNewSessionAdoptPolicy.isProvisional(pending.originPaperId)
        ) return
        if (CursorNewSessionAdoptPolicy.isProvisional(canonical)) return
        // A failed binding fetch yields null, which makes the revision null; drainWaitingOwned
        // then returns without changing anything.
        val binding = runCatching { api.getCursorBinding(canonical) }
            .getOrNull()
            ?.optJSONObject("binding")
        if (this.accountId() != accountId) return
        drainWaiting(pending.paperId, canonical, binding?.stringOrNull("capabilityRevision"))
    }

    suspend fun drainWaiting(paperId: String?, canonical: String, revision: String?) =
        work.run { drainWaitingOwned(paperId, canonical, revision) }

    private suspend fun drainWaitingOwned(paperId: String?, canonical: String, revision: String?) {
        val accountId = accountId() ?: return
        // Draining needs a real canonical session and a non-blank capability revision.
        if (CursorNewSessionAdoptPolicy.isProvisional(canonical) || revision.isNullOrBlank()) return
        // Picks sends parked for a binding that are not staging attachments and have no local
        // failure, matched by paper, origin paper or the canonical id.
        store.loadPending(accountId).filter {
            it.waitingForBinding &&
                !it.preparingAttachments &&
                it.localFailure == null &&
                (it.paperId == paperId || it.originPaperId == paperId || it.paperId == canonical)
        }.forEach {
            // waitingForBinding must be cleared before submit, or submitOwned's skip check would
            // return at once.
            store.updatePending(accountId, it.intentId) { current ->
                current.copy(
                    waitingForBinding = false,
                    sessionId = canonical,
                    capabilityRevision = revision,
                )
            }
            submit(it.intentId)
        }
    }

    suspend fun resumeReadyDraft(paperId: String) = work.run { resumeReadyDraftOwned(paperId) }

    private suspend fun resumeReadyDraftOwned(paperId: String) {
        val ownerId = accountId() ?: return
        val send = store.loadPending(ownerId).firstOrNull {
            (it.paperId == paperId || it.originPaperId == paperId) &&
                (it.create || CursorNewSessionAdoptPolicy.isProvisional(it.originPaperId))
        } ?: return
        // Nothing can be drained until the receipt names the canonical session.
        val canonical = send.receipt?.canonicalSessionId
            ?: return
        val binding = runCatching { api.getCursorBinding(canonical) }.getOrNull()
        val bindingRevision = binding?.optJSONObject("binding")?.stringOrNull("capabilityRevision")
        // The active account may have changed while the binding was fetched.
        if (accountId() != ownerId) return
        drainWaiting(
            paperId = paperId,
            canonical = canonical,
            revision = bindingRevision
        )
    }

    suspend fun sendVoice(
        recordingId: String,
        paperId: String,
        text: String,
        revision: String,
        workspace: String = ""
    ): String = work.run { sendVoiceOwned(recordingId, paperId, text, revision, workspace) }

    private suspend fun sendVoiceOwned(
        recordingId: String,
        paperId: String,
        text: String,
        revision: String,
        workspace: String = ""
    ): String {
        val account = accountId() ?: throw IllegalStateException("Cursor account unavailable")
        // The intent id is derived from the recording, so sending recording "abc" again finds the
        // existing send "cursor-voice:abc" instead of creating a duplicate.
        val intentId = "cursor-voice:$recordingId"
        var send = store.loadPending(account).firstOrNull { it.intentId == intentId }
        if (send == null) {
            val provisional = CursorNewSessionAdoptPolicy.isProvisional(paperId)
            val draft = if (provisional) store.loadDraft(account, paperId) else null
            val originSessionId = draft?.stringOrNull("originSessionId")
            if (!provisional) {
                val session = api.getCursorSession(paperId).getJSONObject("session")
                    .let { CursorSession.fromJson(it) }
                // Desktop app threads are rejected before any send is reserved.
                if (session.isDesktopAppThread) {
                    throw IllegalStateException("Open the CLI continuation before sending")
                }
            }
            val effectiveWorkspace = draft?.stringOrNull("workspace") ?: workspace
            if (provisional && effectiveWorkspace.isBlank()) {
                throw IllegalArgumentException("Cursor draft workspace unavailable")
            }
            val pending = CursorPendingSend(
                intentId = intentId,
                paperId = paperId,
                sessionId = when {
                    // A provisional paper with an origin session targets that session. Without one
                    // it gets "cursor-new:cursor-voice:abc" and `create` becomes true; any other
                    // paper is its own session id.
                    provisional -> originSessionId ?: "cursor-new:$intentId"
                    else -> paperId
                },
                workspace = effectiveWorkspace,
                text = text,
                model = null,
                capabilityRevision = draft?.stringOrNull("capabilityRevision") ?: revision,
                create = provisional && originSessionId == null,
                voiceRecordingId = recordingId,
                sourceDeviceId = draft?.stringOrNull("sourceDeviceId").orEmpty(),
            )
            send = store.reservePending(account, pending)
            if (!provisional) {
                // A missing binding falls back to the paper id as session, an empty source device
                // and the caller's revision. An empty device makes submitOwned look the device up.
                val binding = runCatching { api.getCursorBinding(paperId) }.getOrNull()
                    ?.optJSONObject("binding")
                // Abandon if the active account changed while the binding was fetched.
                if (accountId() != account) return paperId
                send = store.updatePending(account, intentId) {
                    it.copy(
                        sessionId = binding?.stringOrNull("sessionId") ?: paperId,
                        sourceDeviceId = binding?.stringOrNull("sourceDeviceId").orEmpty(),
                        capabilityRevision = binding?.stringOrNull(
                            "capabilityRevision"
                        ) ?: revision
                    )
                } ?: return paperId
            }
        }
        // A submitted send that cannot be retried is only reconciled. Otherwise it is submitted,
        // with retry set when it was already submitted.
        if (send.submitted && !send.canRetry) reconcile(intentId)
        else submit(intentId, retry = send.submitted)
        // After the submit, a draft whose canonical session is already known may have sends
        // waiting for a binding to drain.
        resumeReadyDraft(send.paperId)
        // Rereads the send so the returned voicePaperId reflects any changes made by the submit or
        // adoption.
        return (store.loadPending(account).firstOrNull { it.intentId == intentId } ?: send)
            .voicePaperId
    }

    // Mirrors the delivery state of a pending send onto its linked voice recording,
    // re-checking the active account after each suspension point.
    private suspend fun synchronizeVoice(
        account: String,
        intentId: String
    ) {
        if (accountId() != account) return
        val source = store.loadPending(account).firstOrNull { it.intentId == intentId } ?: return
        val recordingId = source.voiceRecordingId ?: return
        val recording = voiceDao.getById(recordingId) ?: return
        // getById may suspend, so the account is checked again before writing the recording.
        if (accountId() != account) return
        // Only these three receipt states count as delivered.
        val terminalSent = source.receipt?.state in setOf(
            "acceptedByACP",
            "acceptedByDesktop",
            "completed",
        )
        // A send counts as failed unless it is still in flight (submitted, waiting or staging).
        val terminalFailed = source.receipt?.state == "failedBeforeHandoff" ||
            !(source.submitted || source.waitingForBinding || source.preparingAttachments)
        // The recording is rewritten with the send's target and status, and its failure timestamp
        // and retry count are reset. For example, a submitted send with no receipt yet shows
        // "confirming", while an unsubmitted send that is neither waiting nor staging shows
        // "failed".
        voiceDao.insert(
            recording.copy(
                targetSessionKey = source.voicePaperId,
                sendStatus = when {
                    terminalSent -> "sent"
                    terminalFailed -> "failed"
                    else -> "confirming"
                },
                firstFailedAt = null,
                retryCount = 0,

            ),
        )
    }
}

/** True while the account that started a submit is still current and the store was not invalidated since. */
private suspend fun submitOwnedScopeValid(delivery: CursorReliableDelivery, accountId: String, invalidationAtStart: Long): Boolean =
    delivery.accountId() == accountId && delivery.store.invalidations.value == invalidationAtStart
