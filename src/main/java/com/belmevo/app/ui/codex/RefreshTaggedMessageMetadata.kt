/*
 * Walks a transcript range remotely and copies missing message ids onto matching local assistant
 * texts.
 */
package com.belmevo.app.ui.codex

import kotlin.coroutines.cancellation.CancellationException

/**
 * Pages hold at most 80 entries, so start 0 and end 200 fetch 80, 80, then 40. A page stops early
 * if the session or account changed. Local slot equals remote index minus committedStartIndex, and
 * only entries with the same text and no local uuid change. A changed page persists and rebuilds
 * once. A page that does not advance raises an error, which the outer catch absorbs. Cancellation
 * is rethrown, and the in-flight flag is always cleared.
 */
internal suspend fun CodexSessionViewModel.refreshTaggedMessageMetadata(start: Int, end: Int, targetSession: String, targetAccount: String) { try { var next = start; while (next < end) { val page = minOf(80, end - next); val slice = api.getCCTranscriptSlice(targetSession, next, engine, limit = page); if (sessionId != targetSession || api.currentUserIdForStorage() != targetAccount) return; var ownedChanged = false; slice.entries.forEachIndexed { offset, remote -> val index = slice.startIndex + offset - committedStartIndex; val local = entries.getOrNull(index) ?: return@forEachIndexed; val decrypted = decryptEntry(remote); if (local.kind != "assistant_text" || decrypted.kind != local.kind || local.text != decrypted.text) return@forEachIndexed; if (!local.uuid.isNullOrBlank() || decrypted.uuid.isNullOrBlank()) return@forEachIndexed; entries[index] = local.copy(uuid = decrypted.uuid); archiveDirty.mark((committedStartIndex + index)..(committedStartIndex + index)); ownedChanged = true }; if (ownedChanged) { entriesVersion++; persistCache(); rebuild() }; val after = minOf(next + page, slice.startIndex + slice.entries.size); if (slice.startIndex > next || after <= next) error("Non-advancing metadata page"); next = after } } catch (e: CancellationException) { throw e } catch (e: Exception) { /* best-effort: any failure quietly ends the refresh */ } finally { taggedMetadataRefreshInFlight = false } }
