/*
 * Connects the remote link's clipboard traffic to the Android system clipboard and exposes three
 * flows for the UI: whether sync is enabled, the current notice, and whether an explicit paste is
 * in flight. The enabled flow follows a shared preference through a listener that is registered at
 * construction and removed in close. paste reads the clipboard on the given scope and passes the
 * content to the caller's send function. The sending flag is cleared either by finish on a local
 * failure or by event once the explicit send ends, and every notice except Sending clears itself
 * after a delay.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.ui.settings.DebugLogger
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Clipboard handoff for the remote connection.
 *
 * Only the paste command reads the system clipboard; received content is
 * written to the local system clipboard.
 */
class RemoteClipboardSync(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope
) : RemoteClipboardHost {
    /**
     * Seeded from prefs so the value is correct before any change callback fires.
     */
    private val mutableEnabled = MutableStateFlow(isEnabled(prefs))
    override val enabled: StateFlow<Boolean> = mutableEnabled.asStateFlow()

    private val mutableNotice = MutableStateFlow<RemoteClipboardNotice?>(null)
    val notice: StateFlow<RemoteClipboardNotice?> = mutableNotice.asStateFlow()

    private val mutableSending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = mutableSending.asStateFlow()

    private var dismiss: Job? = null

    /**
     * Only the sync key reloads the flag; changes to other keys are ignored.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == ENABLED_KEY) mutableEnabled.value = isEnabled(prefs)
    }

    init {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun close() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        dismiss?.cancel()
    }

    /**
     * Any failure other than cancellation becomes false, so the caller sees a failed apply instead
     * of an exception. Cancellation is rethrown so the coroutine still stops.
     */
    override suspend fun apply(content: RemoteClipboardContent): Boolean =
        try {
            RemoteClipboardSystem.write(context, content)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }

    override fun event(event: RemoteClipboardEvent) {
        DebugLogger.log("I", TAG, describe(event))

        // When a paste succeeds, this is what clears the flag, since paste leaves it set after
        // send returns true.
        if (RemoteClipboardNotice.endsExplicitSend(event)) mutableSending.value = false

        // The notice chosen depends on whether the device is on API 33 or higher. A null result
        // shows nothing.
        RemoteClipboardNotice.forEvent(event, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ?.let(::show)
    }

    fun paste(send: suspend (RemoteClipboardContent) -> Boolean) {
        // A paste that arrives while one is already in flight is ignored.
        if (mutableSending.value) return

        mutableSending.value = true
        show(RemoteClipboardNotice.Sending)

        scope.launch {
            val read = try {
                RemoteClipboardSystem.read(context)
            } catch (error: CancellationException) {
                // Clears the flag before rethrowing so sending cannot stay true after
                // cancellation.
                finish(RemoteClipboardNotice.SendFailed)
                throw error
            } catch (_: Exception) {
                // Read errors are handled like unsupported content and end as SendFailed.
                RemoteClipboardRead.Unsupported
            }

            when (read) {
                RemoteClipboardRead.Empty -> finish(RemoteClipboardNotice.Empty)
                RemoteClipboardRead.TooLarge -> finish(RemoteClipboardNotice.TooLarge)
                RemoteClipboardRead.Unsupported -> finish(RemoteClipboardNotice.SendFailed)
                is RemoteClipboardRead.Content -> {
                    // If send returns true, the Sending notice and flag remain until event reports
                    // the result.
                    if (!send(read.content)) finish(RemoteClipboardNotice.SendFailed)
                }
            }
        }
    }

    private fun finish(notice: RemoteClipboardNotice) {
        DebugLogger.log("I", TAG, "explicit send not started: ${notice.name}")
        mutableSending.value = false
        show(notice)
    }

    private fun show(notice: RemoteClipboardNotice) {
        // Cancels the previous timer so it cannot clear this newer notice. Sending gets no timer
        // and stays until it is replaced.
        dismiss?.cancel()
        mutableNotice.value = notice
        if (notice == RemoteClipboardNotice.Sending) return

        dismiss = scope.launch {
            delay(NOTICE_MILLIS)
            if (mutableNotice.value == notice) mutableNotice.value = null
        }
    }

    companion object {
        const val ENABLED_KEY = "quanemex_remote_clipboard_sync"
        private const val TAG = "RemoteClipboard"
        private const val NOTICE_MILLIS = 2_500L

        /**
         * Sync counts as enabled when the key has never been written.
         */
        fun isEnabled(prefs: SharedPreferences): Boolean = prefs.getBoolean(ENABLED_KEY, true)

        fun setEnabled(prefs: SharedPreferences, value: Boolean) {
            // The listener above updates the enabled flow once this write is applied.
            prefs.edit().putBoolean(ENABLED_KEY, value).apply()
        }

        fun describe(event: RemoteClipboardEvent): String = when (event) {
            is RemoteClipboardEvent.Availability -> "available=${event.available}"
            is RemoteClipboardEvent.Received -> "received type=${event.uniformType} bytes=${event.byteCount}"
            is RemoteClipboardEvent.ReceiveFailed -> "receiveFailed reason=${event.reason}"
            is RemoteClipboardEvent.Delivered -> "delivered explicit=${event.explicit}"
            is RemoteClipboardEvent.SendFailed -> "sendFailed reason=${event.reason} explicit=${event.explicit}"
            is RemoteClipboardEvent.PeerSkipped ->
                "peerSkipped type=${event.uniformType} bytes=${event.byteCount} reason=${event.reason}"
        }
    }
}
