package com.belmevo.app.ui.cursor

import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.AgentSendRetryTicker
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Collections
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CursorReliableDelivery
@Inject
constructor(
    private val api: QuanemexCloudAPI,
    private val store: CursorSessionStore,
    private val prefs: PreferencesManager,
    private val keyStore: E2EKeyStore,
    private val scope: CoroutineScope,
    private val networkRetryTicker: AgentSendRetryTicker,
) {
    // Intent ids currently being posted. A second call for the same id returns at once, and the id
    // is removed in finally on every exit path.
    private val posting = Collections.synchronizedSet(mutableSetOf<String>())

    // Posts one pending cursor send: verifies its source device, builds and seals the prompt with
    // its attachments, submits it and records the receipt. Failures are stored on the pending send.
    // Every step stops quietly once the account scope has been invalidated.
    private suspend fun submitOwned(intentId: String, retry: Boolean) {
        val accountId = accountId() ?: return
        // Read before claiming the id. Every later scope check compares against this value, so an
        // invalidation at any point stops the remaining steps.
        val invalidationAtStart = store.invalidations.value
        if (!posting.add(intentId)) return
        try {
            var pending = store.loadPending(accountId).firstOrNull { it.intentId == intentId } ?: return
            // Skips sends still preparing attachments or waiting for a binding. Sends already
            // submitted are skipped unless this is a retry and the send allows retrying.
            if (pending.preparingAttachments || pending.waitingForBinding || pending.submitted && (!retry || !pending.canRetry)) return
            if (pending.sourceDeviceId.isBlank() && !pending.submitted) {
                val sourceDeviceId = if (pending.create) {
                    api.getCursorStatus().stringOrNull("selectedDeviceId")
                } else {
                    api.getCursorSession(pending.sessionId).optJSONObject("session")?.stringOrNull("sourceDeviceId")
                }
                check(!sourceDeviceId.isNullOrBlank()) { "Cursor source device could not be verified" }
                if (!submitOwnedScopeValid(this, accountId, invalidationAtStart)) return
                pending = store.updatePending(accountId, intentId) { submitOwnedLambda7(sourceDeviceId, it) } ?: return
            }
            if (pending.sealedBody == null) {
                if (pending.create && prefs.e2eProtectionRequired) {
                    // The device is checked before and after key preparation, so a device switch
                    // during prepareAtomicCreate fails the send.
                    check(api.getCursorStatus().stringOrNull("selectedDeviceId") == pending.sourceDeviceId) { "Cursor source device changed" }
                    if (!submitOwnedScopeValid(this, accountId, invalidationAtStart)) return
                    keyStore.prepareAtomicCreate(api, "cursor", pending.sessionId)
                    check(api.getCursorStatus().stringOrNull("selectedDeviceId") == pending.sourceDeviceId) { "Cursor source device changed" }
                }
                val parts = mutableListOf<String>()
                // Blank text is left out, so the prompt may hold only attachment links.
                pending.text.takeUnless { it.isBlank() }?.let { parts.add(it) }
                for (attachment in pending.attachments) {
                    val bytes = withContext(Dispatchers.IO) { store.readAttachment(attachment) }
                    if (!submitOwnedScopeValid(this, accountId, invalidationAtStart)) return
                    val upload = api.uploadBridgeMedia("cursor", bytes, attachment.filename, attachment.mimeType, pending.sessionId)
                    if (!submitOwnedScopeValid(this, accountId, invalidationAtStart)) return
                    // Encrypted uploads are linked through a phone media reference instead of the
                    // raw upload URL.
                    val url = if (upload.encrypted) api.phoneMediaReference(upload.url, attachment.filename, attachment.mimeType) else upload.url
                    parts.add(CursorAttachmentMarkdown.link(attachment.filename, attachment.mimeType, url))
                }
                // Text plus two attachments gives three blocks separated by blank lines.
                val prompt = parts.joinToString("\n\n")
                if (!submitOwnedScopeValid(this, accountId, invalidationAtStart)) return
                val prepared = if (pending.create) api.prepareCursorCreate(pending.workspace, prompt, pending.capabilityRevision, pending.intentId, pending.model, pending.sourceDeviceId) else api.prepareCursorPrompt(pending.sessionId, prompt, pending.capabilityRevision, pending.intentId, pending.model)
                if (!submitOwnedScopeValid(this, accountId, invalidationAtStart)) return
                // The sealed body is stored, so a later pass with a non-null sealedBody skips
                // uploading and preparing again.
                pending = store.updatePending(accountId, intentId) { submitOwnedLambda11(prepared, it) } ?: return
            }
            if (!submitOwnedScopeValid(this, accountId, invalidationAtStart)) return
            val submitting = store.updatePending(accountId, intentId) { submitOwnedLambda12(it) } ?: return
            val submitted = api.submitCursorPrepared(submitting.sessionId, submitting.create, JSONObject(requireNotNull(submitting.sealedBody)), submitting.sourceDeviceId, submitting.deliveryAttempt)
            if (!submitOwnedScopeValid(this, accountId, invalidationAtStart)) return
            // An admission rejection is stored as final (canRetry = false) and no receipt is
            // recorded.
            CursorSubmitOutcome.admissionRejection(submitted)?.let { state -> store.updatePending(accountId, intentId) { it.copy(failureMessage = state, canRetry = false) }; return }
            submitted.optJSONObject("receipt")?.let { recordReceipt(accountId, CursorDeliveryReceipt.fromJson(it)) }
        } catch (cancellation: CancellationException) {
            // Rethrown so cancellation is never stored as a user-visible failure.
            throw cancellation
        } catch (exception: Exception) {
            // A failure is written only while the account scope is still valid.
            if (submitOwnedScopeValid(this, accountId, invalidationAtStart)) {
                store.updatePending(accountId, intentId) { it.copy(submitted = false, canRetry = false, failureMessage = CursorUserRecovery.text(exception)) }
            }
        } finally {
            posting.remove(intentId)
            networkRetryTicker.kick()
            // The ticker is kicked on every exit, but voice sync and reconcile run only for a
            // still-valid scope.
            if (submitOwnedScopeValid(this, accountId, invalidationAtStart)) {
                synchronizeVoice(accountId, intentId)
                reconcile(intentId)
            }
        }
    }
}
