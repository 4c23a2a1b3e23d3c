/*
 * Loads a file preview and publishes each stage as a CodexFilePreviewState: a known cached preview
 * is shown while fresh metadata is fetched, then the result is either the cached HTML page, bare
 * metadata, or metadata pointing to a reused or newly downloaded local copy. After each suspending
 * step, isCurrentLoad is checked, so a load overtaken by a newer revision or an account switch
 * returns without touching state. Downloads that end up neither adopted by the cache nor held as
 * the one-shot file are deleted in the finally block.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCFilePreview
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.util.L10n
import java.io.File
import com.belmevo.app.data.local.MediaFileCache
import kotlin.jvm.internal.Ref
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The current parameter is the revision captured when this load started, and it is compared with
 * revision throughout.
 */
internal suspend fun CodexFilePreviewViewModel.loadPreview(
    displayed: Pair<CCFilePreview, Long>?,
    account: SubscriptionAccount,
    engine: String,
    path: String,
    sessionId: String,
    cwd: String,
    force: Boolean,
    origin: String,
    current: Long,
) {
    var temporary: File? = null
    var cachedPair = displayed
    try {
        // Without a cache ticket the load stops silently and leaves the state as it was.
        val ticket = cache.ticket(account) ?: return
        // The disk lookup runs only when the caller has no preview on screen.
        if (cachedPair == null) cachedPair = withContext(Dispatchers.IO) { CachedPreviewLookup(this@loadPreview, ticket, origin)() }
        if (!isCurrentLoad(current, account)) return
        cachedPair?.let { (cachedPreview, cachedBytes) ->
            _state.value = CodexFilePreviewState.Cached(cachedPreview, cachedBytes, updating = true, pageRevision = pageRevision)
        } ?: run { _state.value = CodexFilePreviewState.Loading }
        var metadata = if (engine in managedEngines) managedMetadata(path, engine, sessionId)
        else api.getCCFilePreview(path, cwd, sessionId, engine, account)
        if (!isCurrentLoad(current, account)) return
        // Only a cached HTML page can be kept on screen without reloading it.
        val cached = cachedPair?.first?.takeIf { CodexHTMLAttachment.isHTML(it.name ?: it.path) }
        // Unless the load is forced, any cached HTML page ends the load here or in the next check.
        // For example, cached fingerprint "a" against fresh "b" gives flags false and true, and a
        // missing source gives true and false.
        if (!force && cached != null && (metadata.kind == "missing" || metadata.sourceFingerprint != cached.sourceFingerprint)) {
            _state.value = CodexFilePreviewState.Loaded(
                cached,
                metadata.kind == "missing",
                metadata.kind != "missing",
                pageRevision,
            )
            return
        }
        if (!force && cached != null && metadata.sourceFingerprint == cached.sourceFingerprint) {
            _state.value = CodexFilePreviewState.Loaded(cached, false, pageRevision = pageRevision)
            return
        }
        // Oversized files are published without a local copy and with the default page revision.
        if (AgentFilePreviewPolicy.isOversized(metadata.name ?: metadata.path, metadata.sizeBytes)) {
            _state.value = CodexFilePreviewState.Loaded(metadata, false)
            return
        }

        // Directories and missing entries are published as bare metadata without a download.
        if (metadata.kind !in setOf("directory", "missing")) {
            val previous = cachedPair?.first
            // Reuse the local copy of an unchanged file instead of downloading it again.
            if (previous != null &&
                metadata.sourceFingerprint != null &&
                metadata.sourceFingerprint == previous.sourceFingerprint &&
                previous.localPath?.let { File(it).isFile } == true
            ) {
                // Unlike the HTML shortcut above, this reuse applies to any cached file whose
                // fingerprint is non-null and matches and whose local file still exists.
                metadata = metadata.copy(localPath = previous.localPath)
            } else {
                temporary = if (engine in managedEngines) managedDownload(metadata, engine, sessionId)
                else api.downloadAgentFile(metadata, cwd, sessionId, engine, account)
                if (!isCurrentLoad(current, account)) return
                val adopted = withContext(Dispatchers.IO) {
                    adoptDownloadedFile(ticket, origin, metadata, path, engine, temporary)
                }
                // A changed disk ticket also aborts, and the finally block then deletes the
                // download.
                if (!isCurrentLoad(current, account) || cache.disk.ticket() != ticket) return
                // A download the cache did not take is kept as the single one-shot file.
                if (adopted == null) {
                    // Deleting the previous one-shot file first keeps at most one such file alive.
                    oneShot?.delete()
                    oneShot = temporary
                }
                metadata = metadata.copy(localPath = (adopted ?: temporary)!!.path)
                // Clearing this keeps finally from deleting the file that metadata now points to.
                temporary = null
                cache.changed()
            }
        }
        if (isCurrentLoad(current, account)) {
            // A forced reload of an HTML page bumps pageRevision, so the published state differs
            // from the one already shown.
            if (force && CodexHTMLAttachment.isHTML(metadata.name ?: metadata.path)) pageRevision++
            _state.value = CodexFilePreviewState.Loaded(metadata, false, pageRevision = pageRevision)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is never shown as a preview error.
        throw e
    } catch (e: CodexFilePreviewViewModel.OutsideWorkspace) {
        if (isCurrentLoad(current, account)) {
            _state.value = CodexFilePreviewState.Error(
                if (L10n.isZh) "只能预览当前会话工作区内的文件。"
                else "Only files inside this conversation’s workspace can be previewed.",
            )
        }
    } catch (e: Exception) {
        if (isCurrentLoad(current, account)) {
            // On failure, a cached preview whose local file still exists is shown with its flag
            // set, and an error appears only when there is none.
            val fallback = cachedPair?.takeIf { pair -> pair.first.localPath?.let { File(it).isFile } == true }
            _state.value = if (fallback != null) {
                CodexFilePreviewState.Loaded(fallback.first, true, pageRevision = pageRevision)
            } else {
                CodexFilePreviewState.Error(L10n.codexFilePreviewError)
            }
        }
    } finally {
        temporary?.delete()
    }
}

/**
 * A load counts as current only while no newer revision has started and the same account is still
 * selected.
 */
private fun CodexFilePreviewViewModel.isCurrentLoad(current: Long, account: SubscriptionAccount) =
    current == revision && account == accounts.state.value.account

/** Hands a finished download to the disk cache; null when the cache did not take it. */
private suspend fun CodexFilePreviewViewModel.adoptDownloadedFile(
    ticket: MediaFileCache.Ticket,
    origin: String,
    metadata: CCFilePreview,
    path: String,
    engine: String,
    staged: File?,
): File? = AdoptStagedFile(
    this,
    ticket,
    origin,
    Ref.ObjectRef<CCFilePreview>().also { it.element = metadata },
    path,
    engine,
    Ref.ObjectRef<File?>().also { it.element = staged },
)()
