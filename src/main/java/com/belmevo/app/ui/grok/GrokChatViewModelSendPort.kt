/*
 * Adapts GrokChatViewModel to the GrokSendPort interface so a send pipeline can stage outbox
 * attachments, create a session, send encrypted text and update turn rows without reaching into
 * view-model fields. A turn lives either in the open paper's in-memory _blocks or only in
 * GrokTranscriptCache; row and patch use _blocks when ownsOpenPaper(owner) is true and the disk
 * cache otherwise. Several methods compare the owner's account with viewModel.accountId() and
 * either skip UI updates or throw CancellationException("account_changed") when it differs.
 * onStarted, patch and onIdle feed progress back into _sending and turnLifecycle.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.local.GrokTranscriptCache
import com.belmevo.app.data.remote.AccountRequestOwner
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.AgentSessionAdoptedEvents
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

// Wrapper class for GrokSendPort that adapts GrokChatViewModel state and methods to the interface.
internal class GrokChatViewModelSendPort(private val viewModel: GrokChatViewModel) : GrokSendPort {
    override fun currentAccount(): String = viewModel.accountId()
    override fun now(): Long = System.currentTimeMillis()
    /**
     * Throws when no user is set on the request account or a different user is set; otherwise
     * block runs with an AccountRequestOwner for that request as a coroutine context element.
     */
    override suspend fun <T> pinned(account: String, block: suspend () -> T): T {
        val request = viewModel.auth.requestAccount
        if (request.userId == null || request.userId != account) throw CancellationException("account_changed")
        return withContext(AccountRequestOwner(request)) { block() }
    }
    /**
     * Disk access runs on Dispatchers.IO, and the cache's nullable result is passed through
     * unchanged.
     */
    override suspend fun stage(account: String, attachmentId: String, bytes: ByteArray): String? =
        withContext(Dispatchers.IO) { GrokTranscriptCache.writeOutboxAttachment(account, attachmentId, bytes) }
    override suspend fun read(account: String, path: String): ByteArray? =
        withContext(Dispatchers.IO) { GrokTranscriptCache.readOutboxAttachment(account, path) }
    override suspend fun upload(owner: GrokSendOwner, bytes: ByteArray, filename: String, mimeType: String): String =
        viewModel.uploadBytes(owner, bytes, filename, mimeType)
    /**
     * For account "a", session "s" and attachment "x", the key is "a|s|x" when E2E protection is
     * required and "a|x" otherwise, so with protection the same attachment gets a separate key per
     * session.
     */
    override fun preUploadKey(owner: GrokSendOwner, attachmentId: String): String =
        if (viewModel.prefs.e2eProtectionRequired) {
            "${owner.account}|${owner.sessionId}|$attachmentId"
        } else {
            "${owner.account}|$attachmentId"
        }

    /**
     * Returns null when no session id comes back; runCatching would swallow cancellation, so it is
     * rethrown, while other failures leave result null.
     */
    override suspend fun create(owner: GrokSendOwner, blockId: String): GrokSendOwner? {
        val created = runCatching {
            viewModel.api.createGrokSession(
                owner.cwd,
                viewModel._draftPermissionMode.value,
                viewModel._draftEffort.value,
                viewModel._draftModel.value ?: GrokComposerStatusPolicy.fallbackModel(
                    viewModel._sessions.value.map { it.model to it.lastActiveAt },
                ),
            )
        }
        created.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        val result = created.getOrNull()
        // Checked before any state is changed, so a cancelled caller never records the new
        // session.
        currentCoroutineContext().ensureActive()
        // Account revalidation: if account changed during creation, throw cancellation
        // to prevent an orphaned session on the old account.
        if (owner.account != viewModel.accountId()) {
            throw CancellationException("account_changed")
        }
        // GrokNewSessionPolicy decides from ok, delivered and sessionId; a null id is handled as a
        // failed create.
        val sessionId = result?.let { GrokNewSessionPolicy.createdSessionId(it.ok, it.delivered, it.sessionId) }
        // _createFailed is only touched for the paper on screen, so a background owner's failure
        // does not flag the visible composer.
        val ownsPaper = viewModel.ownsOpenPaper(owner)
        if (sessionId == null) {
            if (ownsPaper) viewModel._createFailed.value = true
            return null
        }
        if (ownsPaper) viewModel._createFailed.value = false
        // result!! cannot fail here because sessionId is non-null only when result was; a missing
        // device id keeps the owner's.
        val createdOwner = owner.copy(
            sessionId = sessionId,
            sourceDeviceId = result!!.sourceDeviceId ?: owner.sourceDeviceId,
        )
        val open = viewModel._open.value
        // An open paper is re-keyed to the new id, keeping its own device id when the new one is
        // empty; otherwise a minimal idle session is built.
        val session = if (ownsPaper && open != null) {
            open.copy(
                key = sessionId,
                sourceDeviceId = createdOwner.sourceDeviceId.takeIf(String::isNotEmpty) ?: open.sourceDeviceId,
            )
        } else {
            QuanemexCloudAPI.GrokSession(
                sessionId,
                "",
                "idle",
                owner.cwd,
                "idle",
                sourceDeviceId = createdOwner.sourceDeviceId.takeIf(String::isNotEmpty),
            )
        }
        // Sources are registered in both branches.
        viewModel.api.rememberGrokSessionSources(listOf(session))
        // The on-screen case switches request scope, open session, cache and display mode to the
        // new id before startWatching.
        if (ownsPaper && open != null) {
            viewModel.requestScope = viewModel.requestScope.copy(
                accountId = owner.account,
                sourceDeviceId = createdOwner.sourceDeviceId,
                sessionId = sessionId,
            )
            viewModel._open.value = session
            viewModel.persistCache(sessionId)
            viewModel.agentDisplayMode.setCurrentSession("grokbuild", sessionId, owner.cwd)
            viewModel.startWatching()
        } else {
            // Off screen, the pending turn is moved in the disk cache from the draft session id to
            // the created one.
            GrokTranscriptCache.moveTurn(
                accountId = owner.account,
                fromSessionId = owner.sessionId,
                toSessionId = sessionId,
                sourceDeviceId = owner.sourceDeviceId,
                turnId = blockId,
            )
        }
        return createdOwner
    }

    /**
     * The session key is ensured before encryption; cancellation is rethrown, and any other
     * failure is passed to noteRpc (current account only) before getOrThrow rethrows it.
     */
    override suspend fun send(owner: GrokSendOwner, raw: String, requestId: String): GrokSendAttempt {
        val sent = runCatching {
            viewModel.e2eKeys.ensureSessionKey(viewModel.api, "grok", owner.sessionId)
            currentCoroutineContext().ensureActive()
            // Encrypt the outbound text with the session key before sending it.
            viewModel.e2eCodec.encryptOutbound(raw, owner.sessionId).let { viewModel.api.sendGrokResult(owner.sessionId, it, requestId) }
        }
        sent.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        currentCoroutineContext().ensureActive()
        if (owner.account == viewModel.accountId()) {
            viewModel.noteRpc(sent.exceptionOrNull())
        }
        val result = sent.getOrThrow()
        return GrokSendAttempt(result.delivered, result.error)
    }

    /**
     * Prefers the live block; otherwise loads the cached transcript on IO and converts the
     * matching turn, returning null when none matches.
     */
    override suspend fun row(owner: GrokSendOwner, blockId: String): GrokBlock? {
        if (viewModel.ownsOpenPaper(owner)) {
            viewModel._blocks.value.firstOrNull { it.id == blockId }?.let { return it }
        }
        val source = viewModel.cacheSource(owner)
        return withContext(Dispatchers.IO) {
            GrokTranscriptCache.load(owner.account, owner.sessionId, source)
        }?.turns
            ?.firstOrNull { it.id == blockId }
            ?.toBlock(true)
    }

    override fun patch(owner: GrokSendOwner, blockId: String, transform: (GrokBlock) -> GrokBlock) {
        // Patches for another account are dropped.
        if (owner.account != viewModel.accountId()) return
        if (viewModel.ownsOpenPaper(owner) &&
            viewModel._blocks.value.any { it.id == blockId }
        ) {
            viewModel._blocks.value = viewModel._blocks.value.map { if (it.id == blockId) transform(it) else it }
            val status = viewModel._blocks.value.firstOrNull { it.id == blockId }?.delivery
            // A "failed" or "waiting" delivery ends dispatch for this block in the turn lifecycle.
            if (status == "failed" || status == "waiting") {
                viewModel.updateTurnLifecycle(viewModel.turnLifecycle.finishDispatch(blockId))
            }
            viewModel.persistCache(owner.sessionId)
        } else {
            val account = owner.account
            // Off screen, the transform runs on the cached turn; finalizeDelivered maps attachment
            // ids to sent paths, and any ids it returns in the second part are kept via
            // keepSentAttachments.
            GrokTranscriptCache.updateTurn(
                accountId = account,
                sessionId = owner.sessionId,
                sourceDeviceId = viewModel.cacheSource(owner),
                turnId = blockId,
            ) { turn ->
                val finalized = GrokOutboxPolicy.finalizeDelivered(transform(turn.toBlock(true))) { attachmentId ->
                    GrokTranscriptCache.sentPath(account, attachmentId)
                }
                if (finalized.second.isNotEmpty()) {
                    GrokTranscriptCache.keepSentAttachments(account, finalized.second)
                }
                finalized.first.toCached()
            }
        }
    }

    /**
     * The sending flag is set only for the current account, and local waiting starts only for the
     * paper on screen.
     */
    override fun onStarted(owner: GrokSendOwner, blockId: String) {
        if (owner.account == viewModel.accountId()) {
            viewModel._sending.value = true
            if (viewModel.ownsOpenPaper(owner)) viewModel.beginLocalWaiting(blockId)
        }
    }

    /**
     * The adopted event is emitted only when delivery followed a session this send created.
     */
    override fun onDelivered(owner: GrokSendOwner, blockId: String, created: Boolean) {
        if (created) {
            // Announce the newly created session.
            AgentSessionAdoptedEvents.emit("grokbuild", owner.sessionId, true)
        }
    }

    /**
     * For the current account, clears sending, finishes dispatch with no block id and refreshes.
     */
    override fun onIdle(account: String) {
        if (account != viewModel.accountId()) return
        viewModel._sending.value = false
        viewModel.updateTurnLifecycle(viewModel.turnLifecycle.finishDispatch())
        viewModel.refresh()
    }
}
