package com.belmevo.app.ui.codex

import kotlinx.coroutines.sync.withLock

internal suspend fun CodexSessionViewModel.refreshMediaEntryReconcile(
        generation: Long,
        absoluteIndex: Int,
        targetSession: String,
        targetAccount: String,
    ) {
        // The current entry is snapshotted under reconcileMutex, the network runs unlocked, and the
        // result reapplies only if the generation, session, and slot still describe what was
        // fetched — otherwise it is dropped.
        val previous = reconcileMutex.withLock {
            if (!isCurrent(generation, targetSession, targetAccount)) return
            // The slot is absoluteIndex minus committedStartIndex, e.g. 120 − 100 → entries[20];
            // outside the window, or not an image, nothing is fetched.
            entries.getOrNull(absoluteIndex - committedStartIndex)
                ?.takeIf { it.kind == "image" } ?: return
        }
        val slice = api.getCCTranscriptSlice(targetSession, absoluteIndex, engine, limit = 1)
        reconcileMutex.withLock {
            if (!isCurrent(generation, targetSession, targetAccount)) return
            if (slice.startIndex != absoluteIndex || slice.entries.size != 1) return
            val fresh = decryptEntry(slice.entries.single())
            // Recomputed because committedStartIndex may have moved while the lock was released.
            val index = absoluteIndex - committedStartIndex
            val current = entries.getOrNull(index) ?: return
            // Apart from media, the entry must still equal the snapshot, so any other edit made
            // since then wins.
            if (current.copy(media = null) != previous.copy(media = null)) return
            // A uuid mismatch counts only when both sides carry one.
            if (fresh.kind != current.kind || fresh.text != current.text ||
                fresh.uuid != null && current.uuid != null && fresh.uuid != current.uuid) return
            // Accept changed media only when the fetched thumbnail ref is usable, or both sides
            // lack one, so a blank fetched thumbnail never replaces a working one.
            if (fresh.media == null || current.media == fresh.media) return
            val freshThumb = fresh.media.thumbUrl ?: fresh.media.url
            val currentThumb = current.media?.thumbUrl ?: current.media?.url
            if (freshThumb.isNullOrBlank() && !currentThumb.isNullOrBlank()) return
            entries[index] = current.copy(media = fresh.media)
            archiveDirty.mark(absoluteIndex..absoluteIndex)
            entriesVersion++
            persistCache()
            rebuild()
        }
    }
