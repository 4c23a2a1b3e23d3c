/*
 * Refreshes the media of one transcript entry for CCSessionViewModel, all within a 20-second
 * timeout. The entry is read under reconcileMutex, the server is called without the lock, and the
 * entry is then checked and patched under the lock again. finish() then clears the job's
 * bookkeeping, replays any refresh queued meanwhile, and rebuilds once recovery for that index is
 * exhausted.
 */
package com.belmevo.app.ui.cc

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

internal suspend fun CCSessionViewModel.refreshMediaEntryJob(
        generation: Long,
        absoluteIndex: Int,
        targetSession: String,
        targetAccount: String
    ) {
        // Runs once when the job ends, whatever the outcome.
        fun finish() {
            // A newer mediaRefreshGeneration means this job is stale, so it must not touch the
            // maps or start work for the new generation.
            if (generation != mediaRefreshGeneration) return
            mediaRefreshJobs.remove(absoluteIndex)
            // A refresh asked for while this job ran waits in pendingMediaRefreshes and is
            // replayed only if the session, account and generation still match.
            if (pendingMediaRefreshes.remove(absoluteIndex) &&
                refreshMediaEntryIsCurrent(generation, targetSession, targetAccount)
            ) {
                refreshMediaEntry(absoluteIndex)
            }
            if (refreshMediaEntryIsCurrent(generation, targetSession, targetAccount) &&
                mediaRecoveryExhausted(absoluteIndex)
            ) {
                mediaGiveUpVersion += 1
                rebuild()
            }
        }
        try {
            withTimeout(20_000) {
                // The entry read here becomes the expected value passed to refreshedMedia. An
                // entry without media, or whose tool image is closed, ends the job.
                val expected = reconcileMutex.withLock {
                    if (!refreshMediaEntryIsCurrent(generation, targetSession, targetAccount)) {
                        return@withTimeout
                    }
                    // entries holds only the committed window, so absolute 105 with
                    // committedStartIndex 100 reads entries[5].
                    entries.getOrNull(absoluteIndex - committedStartIndex)
                        ?.takeIf {
                            CCUserAttachmentPolicy.carriesMedia(it) &&
                                !toolImageClosed(it, absoluteIndex)
                        }
                } ?: return@withTimeout
                // Called outside the lock, so other reconcile work can go on meanwhile.
                val slice = api.getCCTranscriptSlice(
                    targetSession,
                    absoluteIndex,
                    engine,
                    limit = 1,
                )
                reconcileMutex.withLock {
                    // State may have changed during the fetch, and the slice must hold exactly the
                    // one requested entry.
                    if (!refreshMediaEntryIsCurrent(generation, targetSession, targetAccount) ||
                        slice.startIndex != absoluteIndex || slice.entries.size != 1
                    ) {
                        return@withTimeout
                    }
                    val decrypted = decryptEntry(slice.entries.single())
                    val local = absoluteIndex - committedStartIndex
                    val current = entries.getOrNull(local) ?: return@withTimeout
                    // Null means there is no media change to apply.
                    val media = CCUserAttachmentPolicy.refreshedMedia(
                        expected = expected,
                        current = current,
                        incoming = decrypted,
                    ) ?: return@withTimeout
                    entries[local] = current.copy(media = media)
                    entriesVersion += 1
                    archiveDirty.mark(absoluteIndex..absoluteIndex)
                    persistCache()
                    rebuild()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Failed refreshes are dropped; finish() still runs.
        } finally {
            // Runs after success, early return, timeout or failure alike.
            finish()
        }
    }
