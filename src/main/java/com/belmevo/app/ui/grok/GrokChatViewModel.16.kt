package com.belmevo.app.ui.grok

import androidx.lifecycle.ViewModel
import com.belmevo.app.data.local.GrokTranscriptCache
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.data.remote.QuanemexCloudAPI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class GrokChatViewModel : ViewModel() {
    internal val _open = MutableStateFlow<QuanemexCloudAPI.GrokSession?>(null)

    /** Accumulated block window for the open session. */
    internal val _blocks = MutableStateFlow<List<GrokBlock>>(emptyList())
    /** Archive page detached from the committed window. */
    private val _detachedWindow = MutableStateFlow<GrokDetachedWindow?>(null)
    /** Import/source state from the last accepted history page. */
    private var historyState: GrokHistorySyncState? = null
    private var archiveStart: Int? = null
    /** Capability latch: false => never request media refs. */
    private var historyMediaCapable = false
    private var sourceEpoch: String? = null
    private var mediaOwner: GrokHistoryRequestScope? = null

    private var lastFailureCorrupt = false
    private var windowJob: Job? = null
    private val mediaLoader = GrokHistoryMediaLoader()
    private var liveMediaReadQueued = false

    internal var committedStart = 0
    internal var requestScope = GrokHistoryRequestScope("", null, 0)

    /** Account for the currently mounted or persisted history surface. */
    private var paperAccountId: String = ""
    private var lastPaperSave: GrokPaperSaveKey? = null

    private fun ingestInsertedMedia(page: GrokHistoryDecodedPage, force: Boolean) {
        val decision = GrokHistoryRecoveryPolicy.decidePage(page, _blocks.value.isNotEmpty())
        val inserted = GrokHistoryRecoveryPolicy.pendingMediaRefs(page.turns)
        if (decision.startMedia) {
            // Falls back to the last known epoch when the page carries none. Without any epoch, no
            // media is requested.
            val epoch = page.sourceEpoch ?: sourceEpoch
            if (epoch != null && inserted.isNotEmpty()) requestHistoryMedia(inserted, epoch, force)
        } else if (
            GrokHistoryRecoveryPolicy.shouldSettleInsertedPending(
                bodyOnly = decision.settlePending,
                refs = inserted,
            )
        ) settlePendingAttachments(inserted)
        // A page without a failure code counts as retryable. Recovery falls back to
        // "invalid_response" when no code is given.
        if (
            GrokHistoryRecoveryPolicy.shouldScheduleRecovery(
                historyState,
                committedWindow = _blocks.value.isNotEmpty(),
                outcome = page.outcome,
                bodyComplete = page.bodyComplete,
                failureRetryable = page.failureCode == null || page.failureRetryable,
                corruptRepeated = lastFailureCorrupt,
            )
        ) scheduleRecovery(page.failureCode ?: "invalid_response", true)
    }

    private fun ingestCachedOlderMedia(window: GrokWindowSnapshot) {
        // Cached turns are converted to decoded turns so the same pending-ref policy applies to
        // them.
        val decoded = window.turns.map {
            GrokHistoryDecodedTurn(
                rawId = it.id,
                kind = it.kind,
                text = it.text,
                media = it.media.orEmpty().map(::toDecodedMedia),
            )
        }
        val pending = GrokHistoryRecoveryPolicy.pendingMediaRefs(decoded)
        if (
            GrokHistoryRecoveryPolicy.shouldPostCacheOlderMedia(
                historyMediaCapable,
                sourceEpoch,
            )
        ) {
            val epoch = sourceEpoch
            if (epoch != null && pending.isNotEmpty()) {
                requestHistoryMedia(pending, epoch)
                // Once media is requested, settling is skipped so the refs stay pending while they
                // load.
                return
            }
        }
        if (
            GrokHistoryRecoveryPolicy.shouldSettleCacheOlderPending(
                historyMediaCapable,
            ) && GrokHistoryRecoveryPolicy.shouldSettleInsertedPending(
                bodyOnly = true,
                refs = pending,
            )
        ) settlePendingAttachments(pending)
    }

    private fun settlePendingAttachments(refs: List<String>) {
        // Empty refs are dropped. If nothing is left, neither window is touched.
        val owned = refs.filter(String::isNotEmpty).toSet()
        if (owned.isEmpty()) return
        // Detached rows are settled too; blocks without a matching ref stay the same instance.
        mapDetachedRows { block ->
            val media = block.media
            // A null ref maps to "", and "" was filtered out of owned, so items without a ref are
            // never settled.
            if (media == null || media.none { (it.ref ?: "") in owned }) block
            else block.copy(
                media = media.map { item ->
                    if ((item.ref ?: "") !in owned) item
                    else {
                        val settled = GrokHistoryRecoveryPolicy.settledMedia(
                            toDecodedMedia(item),
                            final = true,
                        )
                        item.copy(
                            state = settled.state,
                            reason = settled.reason,
                            retryable = settled.retryable,
                        )
                    }
                },
            )
        }
        _blocks.value = _blocks.value.map { block ->
            val media = block.media ?: return@map block
            var changed = false
            val patched = media.map { item ->
                if ((item.ref ?: "") !in owned) item
                else {
                    val settled = GrokHistoryRecoveryPolicy.settledMedia(
                        toDecodedMedia(item),
                        final = true,
                    )
                    changed = true
                    item.copy(
                        state = settled.state,
                        reason = settled.reason,
                        retryable = settled.retryable,
                    )
                }
            }
            // Rows with no matching ref keep their instance, as in the detached pass.
            if (changed) block.copy(media = patched) else block
        }
    }

    /** Refs still shown pending in the VM-owned rows. */
    private fun pendingMediaRefs(): List<String> {
        val seen = mutableSetOf<String>()
        val refs = mutableListOf<String>()
        fun add(items: List<CCMedia>?) {
            items.orEmpty().forEach { item ->
                val ref = item.ref?.takeIf(String::isNotEmpty) ?: return@forEach
                // A ref is marked seen only once it is found pending, so a later pending copy of a
                // ref that is settled elsewhere is still listed.
                if (ref in seen) return@forEach
                val visiblePending =
                    (item.state ?: "pending") == "pending" ||
                        (item.state == "unavailable" && item.retryable == true)
                if (visiblePending && seen.add(ref)) refs += ref
            }
        }
        // Only committed blocks are scanned; detached rows are not.
        _blocks.value.forEach { add(it.media) }
        return refs
    }

    private fun ownsMedia(): Boolean {
        val owner = mediaOwner ?: return false
        // The owner must match the request scope's account and session and also the current
        // account.
        return owner.accountId == requestScope.accountId &&
            owner.sessionId == requestScope.sessionId &&
            owner.accountId == accountId()
    }

    private fun currentMediaLoader(): GrokHistoryMediaLoader {
        // A change of scope cancels every in-flight load before the loader is re-owned.
        if (!ownsMedia()) {
            mediaLoader.cancelAll()
            mediaOwner = requestScope
        }
        return mediaLoader
    }

    private fun cancelHistoryMedia(): List<String> {
        mediaOwner = null
        liveMediaReadQueued = false
        return mediaLoader.cancelAll()
    }

    private fun requestHistoryMedia(
        refs: List<String>,
        epoch: String,
        force: Boolean = false,
    ) {
        // The capability latch gates every media request. An empty ref list also sends nothing.
        if (historyMediaCapable && refs.isNotEmpty()) currentMediaLoader().request(refs, epoch, force)
    }

    private fun paperMedia(ref: String): CCMedia? =
        _blocks.value.firstNotNullOfOrNull { block ->
            block.media?.firstOrNull { it.ref == ref }
        } ?: _detachedWindow.value?.rows.orEmpty().firstNotNullOfOrNull { block ->
            block.media?.firstOrNull { it.ref == ref }
        }

    private fun applyMediaItem(item: GrokHistoryMediaItemResult) {
        patchMedia(
            listOf(item.ref),
            state = item.state,
            reason = item.reason,
            url = item.url ?: item.thumbUrl,
            retryable = item.retryable,
            filename = item.filename,
            mimeType = item.mimeType,
            mediaId = item.mediaId,
            encrypted = item.encrypted,
            e2eSessionId = item.e2eSessionId,
        )
    }

    private fun patchMedia(
        refs: List<String>,
        state: String?,
        reason: String?,
        url: String?,
        retryable: Boolean? = null,
        filename: String? = null,
        mimeType: String? = null,
        mediaId: String? = null,
        encrypted: Boolean? = null,
        e2eSessionId: String? = null,
    ) {
        val owned = refs.toSet()
        // The detached page is saved only when mapDetachedRows returns true.
        if (mapDetachedRows { block ->
                val media = block.media
                if (media == null || media.none { it.ref in owned }) block
                else block.copy(
                    media = media.map { item ->
                        if (item.ref !in owned) item else item.copy(
                            state = state,
                            reason = reason,
                            url = url ?: item.url,
                            retryable = retryable ?: item.retryable,
                            filename = filename ?: item.filename,
                            mimeType = mimeType ?: item.mimeType,
                            mediaId = mediaId ?: item.mediaId,
                            encrypted = encrypted ?: item.encrypted,
                            e2eSessionId = e2eSessionId ?: item.e2eSessionId,
                        )
                    },
                )
            }
        ) saveDetachedWindow()

        _blocks.value = _blocks.value.map { block ->
            val media = block.media ?: return@map block
            var changed = false
            val patched = media.map { item ->
                if (item.ref !in owned) item
                else {
                    changed = true
                    item.copy(
                        state = state,
                        reason = reason,
                        url = url ?: item.url,
                        retryable = retryable ?: item.retryable,
                        filename = filename ?: item.filename,
                        mimeType = mimeType ?: item.mimeType,
                        mediaId = mediaId ?: item.mediaId,
                        encrypted = encrypted ?: item.encrypted,
                        e2eSessionId = e2eSessionId ?: item.e2eSessionId,
                    )
                }
            }
            if (changed) block.copy(media = patched) else block
        }
        // The cache is persisted on every patch, even when no committed row matched.
        persistCache(requestScope.sessionId)
    }

    /**
     * A detached page takes precedence over the committed window.
     */
    private fun paperStart(): Int = _detachedWindow.value?.start ?: committedStart

    private fun paperSnapshot(): GrokWindowSnapshot {
        _detachedWindow.value?.let { detached ->
            return GrokWindowSnapshot(detached.start, detached.rows.map(::toCached))
        }
        return GrokWindowSnapshot(committedStart, _blocks.value.map(::toCached))
    }

    /** True when a local archive page is reachable before the paper top. */
    fun canAttachOlderLocal(): Boolean = archiveStart?.let { it < paperStart() } == true

    private fun resetWindow() {
        windowJob?.cancel()
        windowJob = null
        _detachedWindow.value = null
        archiveStart = null
    }

    private fun dropArchive(sessionId: String) {
        windowJob?.cancel()
        _detachedWindow.value = null
        archiveStart = null
        // Owner/session-gated cache clear.
        if (GrokCachePolicy.ownsPaper(sessionId, _open.value?.key, paperAccountId, accountId())) {
            GrokTranscriptCache.invalidate(paperAccountId, sessionId, requestScope.sourceDeviceId)
        }
        lastPaperSave = null
    }

    /** Loads the local archive page before [before]; `null` when none is available. */
    private suspend fun localOlderPage(before: Int): GrokWindowSnapshot? {
        val paged = archiveStart ?: return null
        // There is nothing older to load when the archive already starts at or after before.
        if (paged >= before) return null
        // Scope and account are captured before switching threads, so the fetch uses the values
        // from when it was issued.
        val active = requestScope
        val loader = paperAccountId
        val cache = withContext(Dispatchers.IO) {
            fetchOlderPage(loader, active, paged, before)
        }
        // A null result advances archiveStart to before only while the request scope still matches
        // the one captured before the IO hop. A stale reply from another session cannot move it.
        // With archiveStart 40 and before 100, a miss sets it to 100, and canAttachOlderLocal then
        // returns false while the paper top is 100.
        if (cache == null && GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, active)) archiveStart = before
        return cache
    }
}
