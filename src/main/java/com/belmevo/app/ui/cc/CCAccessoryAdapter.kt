/*
 * Mirrors one permission prompt that has exactly a Yes and a No option to an external device
 * through a lease, and decides whether the phone or the device answers it first. present starts a
 * session with a fresh request id, sends it and arms a 60-second expiry. A phone claim or a device
 * Answer sets answerClaimed and completionInFlight, and answerSucceeded or answerFailed then
 * settles the session. Replacement, cancellation, answering and expiry each send a Resolved reason
 * before clear resets all fields, while stop clears without sending one. Fields are unsynchronized
 * and the expiry runs on the main looper.
 */
package com.belmevo.app.ui.cc

import ai.quanemex.devices.DeviceChoice
import ai.quanemex.devices.DeviceMessage
import ai.quanemex.devices.DeviceResolutionReason
import android.os.Handler
import android.os.Looper
import com.belmevo.app.accessory.AccessoryFactBuilder
import com.belmevo.app.accessory.AccessoryLease
import com.belmevo.app.accessory.QuanemexAccessoryManager
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.model.CCTermOption
import java.util.UUID

class CCAccessoryAdapter(
    manager: QuanemexAccessoryManager,
    private val answerPrompt: (CCFrame.TermPrompt, Int) -> Unit,
) {
    /**
     * Prompt currently mirrored; null means no open session.
     */
    private var prompt: CCFrame.TermPrompt? = null
    /**
     * New UUID per presented prompt; device answers must echo it, and resends reuse it.
     */
    private var requestId: String? = null
    /**
     * Set by whichever side answers first, so a second answer is refused.
     */
    private var answerClaimed = false
    /**
     * True from a claim until answerSucceeded, answerFailed or clear; promptGone is postponed
     * while it holds.
     */
    private var completionInFlight = false
    /**
     * Prompt id that vanished during an in-flight answer; only answerFailed reads it, and
     * answerSucceeded clears regardless.
     */
    private var deferredGonePromptId: String? = null
    /**
     * When the lease reports availability again, the open prompt is sent again under the same
     * request id.
     */
    private val belmevoLease: AccessoryLease = manager.makeLease(
        "claude-code",
        ::handleMessage,
    ) { available ->
        if (available) resendPending()
    }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fires 60 s after present unless cleared first; sends EXPIRED and resets, or does nothing if
     * no session is open.
     */
    private val expire = Runnable {
        val id = requestId ?: return@Runnable
        belmevoLease.send(DeviceMessage.Resolved(id, DeviceResolutionReason.EXPIRED))
        clear()
    }

    fun start() = belmevoLease.start()
    /**
     * Drops the timer and state without sending any Resolved before stopping the lease.
     */
    fun stop() {
        handler.removeCallbacks(expire)
        clear()
        belmevoLease.stop()
    }

    fun present(value: CCFrame.TermPrompt) {
        if (!eligible(value)) {
            // 非门禁 prompt 取代当前外设题：先发 replaced 回执再清理。
            cancelForReplacement()
            return
        }
        // Re-presenting the same prompt id keeps the existing request id and timer untouched.
        if (prompt?.promptId == value.promptId) return
        // A different eligible prompt retires the old request as REPLACED before the new id is
        // made.
        requestId?.let { belmevoLease.send(DeviceMessage.Resolved(it, DeviceResolutionReason.REPLACED)) }
        prompt = value
        requestId = UUID.randomUUID().toString()
        answerClaimed = false
        completionInFlight = false
        deferredGonePromptId = null
        resendPending()
        // Removing first keeps a single pending expiry for the new session.
        handler.removeCallbacks(expire)
        handler.postDelayed(expire, 60_000L)
    }

    fun promptGone(promptId: String) {
        // 手机已抢答但 Claude 尚未确认时，不在确认前撤销远端入口；成功后补 answered，失败后补 cancelled。
        if (completionInFlight && prompt?.promptId == promptId) {
            deferredGonePromptId = promptId
            return
        }
        // Ids of other prompts are ignored.
        if (prompt?.promptId != promptId) return
        requestId?.let { belmevoLease.send(DeviceMessage.Resolved(it, DeviceResolutionReason.CANCELLED)) }
        clear()
    }

    fun claimPhoneAnswer(value: CCFrame.TermPrompt): Boolean {
        // 不符合外设门禁的 prompt 直接放行手机作答；否则仅首个作答者胜出。
        if (!eligible(value)) return true
        // Refuses when this prompt is not the mirrored one (never presented, or already cleared)
        // or the device already claimed it.
        if (prompt?.promptId != value.promptId || answerClaimed) return false
        answerClaimed = true
        completionInFlight = true
        return true
    }

    fun answerSucceeded(value: CCFrame.TermPrompt) {
        // Ignores stale prompts; sends ANSWERED whether or not a gone notice was deferred.
        if (prompt?.promptId != value.promptId) return
        requestId?.let { belmevoLease.send(DeviceMessage.Resolved(it, DeviceResolutionReason.ANSWERED)) }
        clear()
    }

    fun answerFailed(value: CCFrame.TermPrompt) {
        if (prompt?.promptId != value.promptId) return
        // Reopens the prompt to both sides; without a deferred gone the session and its timer keep
        // running.
        answerClaimed = false
        completionInFlight = false
        // 确认前 prompt 已消失：补发 cancelled 并清理。
        if (deferredGonePromptId == value.promptId) {
            requestId?.let { belmevoLease.send(DeviceMessage.Resolved(it, DeviceResolutionReason.CANCELLED)) }
            clear()
        }
    }

    fun cancelForReplacement() {
        requestId?.let { belmevoLease.send(DeviceMessage.Resolved(it, DeviceResolutionReason.REPLACED)) }
        clear()
    }

    /**
     * Only an Answer carrying the current request id and arriving before any claim is accepted;
     * ALLOW maps to option index 0 (Yes), every other choice to 1 (No).
     */
    private fun handleMessage(message: DeviceMessage) {
        val current = prompt ?: return
        val id = requestId ?: return
        val answer = message as? DeviceMessage.Answer ?: return
        if (answer.requestId != id || answerClaimed) return
        answerClaimed = true
        completionInFlight = true
        answerPrompt(current, if (answer.choice == DeviceChoice.ALLOW) 0 else 1)
    }

    private fun resendPending() {
        val current = prompt ?: return
        val id = requestId ?: return
        // 以同一 requestId 重发当前 prompt。
        belmevoLease.send(DeviceMessage.Present(id, AccessoryFactBuilder.bounded(
            listOfNotNull(current.title, current.detail).joinToString(" — "),
            240,
        ), 60_000))
    }

    private fun clear() {
        handler.removeCallbacks(expire)
        prompt = null
        requestId = null
        answerClaimed = false
        completionInFlight = false
        deferredGonePromptId = null
    }

    /**
     * Labels are trimmed: "Yes" with "No" or "No, and …" passes; three options, multi-select or
     * swapped indices fail.
     */
    private fun eligible(value: CCFrame.TermPrompt) =
        value.kind == "permission" && !value.multiSelect && value.options.size == 2 &&
            value.options[0].index == 0 && value.options[1].index == 1 &&
            value.options[0].label.trim() == "Yes" &&
            (value.options[1].label.trim() == "No" || value.options[1].label.trim().startsWith("No,"))
}
