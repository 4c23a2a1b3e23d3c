package com.belmevo.app.ring

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Singleton
class RingManager @Inject constructor(
    @ApplicationContext private val ctx: Context,
    private val link: RingLink,
    private val voiceRepo: VoiceRepo,
    private val notifier: RingReminderNotifier,
) : RingLink.Listener {

    /**
     * Starts with nothing known: battery null and fresh false until the ring reports.
     */
    private val _status = MutableStateFlow(Status())
    /** Best current view, ring-first for hardware actuals, phone-first for owner cadence. */
    val status: StateFlow<Status> = _status

    /**
     * Collectors see an empty list until recordings are listed.
     */
    private val _offline = MutableStateFlow<List<Offline>>(emptyList())
    val offline: StateFlow<List<Offline>> = _offline

    /** Ring protocol version, learned WITHOUT hello (the scanner already decoded it
     * from the manufacturer data — same place hello gets it): 1 = standard, 2 = this
     * firmware. Transfers are v1-shape either way. Defaults conservative (v1) until
     * the first scan on the connected session says otherwise. */
    @Volatile private var protocolVersion: Int = 1

    /**
     * The partition reference binds to the object attribution() returns at construction; later
     * calls never rebind it.
     */
    private val cursor = RingTransferCursor(ctx, attribution()::partition)
    /**
     * Must stay below cursor: property initializers run top to bottom, so moving this up would
     * pass an uninitialized cursor.
     */
    private val transfer = RingTransferSession(link, attribution(), cursor)
    private val reminderCursor = RingReminderCursor(RingReminderStore(ctx.filesDir))

    /** Persisted pointer — if it points at a current recording, the ring already
     * knows we have it (phone reinstall). */
    private val downloaded: Long get() = cursor.downloadedId
    /**
     * Read through on each access, not cached, so a reset shows up on the next read.
     */
    private val received: Long get() = cursor.receivedId
    private val recovery: RingStore.Recovery? get() = cursor.recovery

    /** Reset the high-water mark (field re-test only: a fresh install learns nothing
     * else). Phone-side only — benign now that there's no delete/free pointer. */
    fun resetStoragePointers() {
        cursor.reset()
    }
}
