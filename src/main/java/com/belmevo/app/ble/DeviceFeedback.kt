/*
 * Turns arriving replies into Notice events and keeps a silent flag stored in private preferences
 * and mirrored in a StateFlow. replyArrived asks the gate first and then the flag before emitting
 * a Notice with opcode 0x04.
 */
package com.belmevo.app.ble

import android.content.Context
import com.belmevo.app.data.subscription.SubscriptionAccount
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** Device feedback events for arriving replies, with a persisted silent mode. */
@Singleton
class DeviceFeedback @Inject constructor(@ApplicationContext context: Context) {
    private val replies = ReplyFeedbackGate()
    private val prefs = context.getSharedPreferences("device_feedback", Context.MODE_PRIVATE)
    private val _silent = MutableStateFlow(prefs.getBoolean("quanemex_silent_mode", false))
    val silent: StateFlow<Boolean> = _silent.asStateFlow()
    /**
     * tryEmit never suspends; a notice that meets a full 8-slot buffer is not emitted, and one
     * sent with no collector is lost.
     */
    private val _events = MutableSharedFlow<Notice>(extraBufferCapacity = 8)
    internal val events: SharedFlow<Notice> = _events.asSharedFlow()

    fun setSilent(value: Boolean) {
        // apply writes in the background, while the flow changes right away.
        prefs.edit().putBoolean("quanemex_silent_mode", value).apply()
        _silent.value = value
    }

    /** Emit a notice once per reply accepted by the gate, unless silent mode is on. */
    fun replyArrived(account: SubscriptionAccount, replyId: String?) {
        // The gate sees every reply, even while silent.
        if (replies.accept(account, replyId) && !_silent.value) _events.tryEmit(Notice(account, 0x04))
    }

    data class Notice(val account: SubscriptionAccount, val opcode: Int)
}
