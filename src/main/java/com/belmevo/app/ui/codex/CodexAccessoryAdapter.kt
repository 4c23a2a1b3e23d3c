package com.belmevo.app.ui.codex

import ai.quanemex.devices.DeviceChoice
import ai.quanemex.devices.DeviceMessage
import ai.quanemex.devices.DeviceResolutionReason

import android.os.Handler
import android.os.Looper

import com.belmevo.app.accessory.AccessoryFactBuilder
import com.belmevo.app.accessory.AccessoryLease
import com.belmevo.app.accessory.QuanemexAccessoryManager
import com.belmevo.app.data.model.CCFrame

import java.util.UUID

import org.json.JSONObject

/**
 * Mirrors at most one pending approval on the accessory. Each presented prompt gets a fresh random
 * request id, so the device only ever answers the current one.
 */
class CodexAccessoryAdapter(
  manager: QuanemexAccessoryManager,
  private val answerTermPrompt: (CCFrame.TermPrompt, Int) -> Unit,
  private val answerControlPrompt: (CCFrame.ControlRequest, Boolean) -> Unit,
) {
  private sealed interface PendingPrompt {
    val promptId: String
    val summary: String
    data class Terminal(val value: CCFrame.TermPrompt) : PendingPrompt {
      override val promptId = value.promptId
      override val summary = listOfNotNull(value.title, value.detail).joinToString(" — ")
    }
    data class Control(val value: CCFrame.ControlRequest, override val summary: String) : PendingPrompt {
      override val promptId = value.controlRequestId
    }
  }

  private val handler = Handler(Looper.getMainLooper())
  private val lease: AccessoryLease
  private var prompt: PendingPrompt? = null
  private var requestId: String? = null
  private var answerClaimed = false
  private var completionInFlight = false
  private var deferredGonePromptId: String? = null
  /**
   * Fires ASK_TTL_MS after the prompt is presented and tells the device the request expired. Does
   * nothing if the prompt was already cleared.
   */
  private val expire = Runnable {
    val id = requestId ?: return@Runnable
    lease.send(DeviceMessage.Resolved(id, DeviceResolutionReason.EXPIRED))
    clear()
  }

  init {
    lease = manager.makeLease(
      "codex",
      this::handleMessage,
      { if (it) resendPending() },
    )
  }

  fun start() = lease.start()
  fun stop() { handler.removeCallbacks(expire); clear(); lease.stop() }

  fun present(value: CCFrame.TermPrompt) {
    if (!terminalEligible(value)) return cancelForReplacement()
    replace(PendingPrompt.Terminal(value))
  }
  fun present(value: CCFrame.ControlRequest) {
    val summary = controlSummary(value) ?: return cancelForReplacement()
    replace(PendingPrompt.Control(value, summary))
  }

  private fun replace(value: PendingPrompt) {
    // Presenting the same prompt again keeps its request id, claim state and timer.
    if (prompt?.promptId == value.promptId) return
    // The device is told the old request was replaced before its id is overwritten.
    requestId?.let { lease.send(DeviceMessage.Resolved(it, DeviceResolutionReason.REPLACED)) }
    prompt = value
    requestId = UUID.randomUUID().toString()
    answerClaimed = false
    completionInFlight = false
    deferredGonePromptId = null
    resendPending()
    handler.removeCallbacks(expire)
    handler.postDelayed(expire, ASK_TTL_MS)
  }

  fun promptGone(promptId: String) {
    // An answer is still being delivered; cancel only if that answer fails.
    if (completionInFlight && prompt?.promptId == promptId) {
      deferredGonePromptId = promptId
      return
    }
    if (prompt?.promptId != promptId) return
    requestId?.let { lease.send(DeviceMessage.Resolved(it, DeviceResolutionReason.CANCELLED)) }
    clear()
  }

  fun claimPhoneAnswer(value: CCFrame.TermPrompt): Boolean =
    claimPhoneAnswer(value.promptId, terminalEligible(value))

  fun claimPhoneAnswer(value: CCFrame.ControlRequest): Boolean =
    claimPhoneAnswer(value.controlRequestId, controlSummary(value) != null)

  private fun claimPhoneAnswer(promptId: String, eligible: Boolean): Boolean {
    // Prompts the device can't show never block the phone from answering.
    if (!eligible) return true
    // The first answer wins: returns false once the device or phone has claimed this prompt.
    if (prompt?.promptId != promptId || answerClaimed) return false
    answerClaimed = true
    completionInFlight = true
    return true
  }

  fun answerSucceeded(value: CCFrame.TermPrompt) = answerSucceeded(value.promptId)
  fun answerSucceeded(value: CCFrame.ControlRequest) = answerSucceeded(value.controlRequestId)
  private fun answerSucceeded(promptId: String) {
    if (prompt?.promptId != promptId) return
    requestId?.let { lease.send(DeviceMessage.Resolved(it, DeviceResolutionReason.ANSWERED)) }
    clear()
  }
  fun answerFailed(value: CCFrame.TermPrompt) = answerFailed(value.promptId)
  fun answerFailed(value: CCFrame.ControlRequest) = answerFailed(value.controlRequestId)
  private fun answerFailed(promptId: String) {
    // A failed answer reopens the prompt for another answer. A cancel that arrived during delivery
    // is applied now.
    if (prompt?.promptId == promptId) {
      answerClaimed = false
      completionInFlight = false
      if (deferredGonePromptId == promptId) {
        requestId?.let { lease.send(DeviceMessage.Resolved(it, DeviceResolutionReason.CANCELLED)) }
        clear()
      }
    }
  }

  fun cancelForReplacement() {
    requestId?.let { lease.send(DeviceMessage.Resolved(it, DeviceResolutionReason.REPLACED)) }
    clear()
  }

  private fun handleMessage(message: DeviceMessage) {
    val current = prompt ?: return
    val id = requestId ?: return
    val answer = message as? DeviceMessage.Answer ?: return
    // Answers for an earlier request id, or after a claim, are dropped.
    if (answer.requestId != id || answerClaimed) return
    answerClaimed = true
    completionInFlight = true
    when (current) {
      is PendingPrompt.Terminal -> answerTermPrompt(current.value, if (answer.choice == DeviceChoice.ALLOW) 0 else 1)
      is PendingPrompt.Control -> answerControlPrompt(current.value, answer.choice == DeviceChoice.ALLOW)
    }
  }

  private fun resendPending() {
    val current = prompt ?: return
    val id = requestId ?: return
    // The device gets the same 60000 ms lifetime as the local expiry timer.
    lease.send(DeviceMessage.Present(id, AccessoryFactBuilder.bounded(current.summary, 240), ASK_TTL_MS.toInt()))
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
   * Only two-option Yes/No permission prompts qualify. Labels starting with "No," count as No.
   */
  private fun terminalEligible(value: CCFrame.TermPrompt): Boolean =
    value.kind == "permission" && !value.multiSelect && value.options.size == 2 &&
      value.options[0].index == 0 && value.options[1].index == 1 &&
      value.options[0].label.trim() == "Yes" &&
      (value.options[1].label.trim() == "No" || value.options[1].label.trim().startsWith("No,"))

  private fun controlSummary(value: CCFrame.ControlRequest): String? {
    val root = runCatching { JSONObject(value.inputJson) }.getOrNull() ?: return null
    val codex = root.optJSONObject("codexControl") ?: return null
    if (codex.optInt("version", -1) != 1) return null
    val method = codex.optString("method", "")
    val params = codex.optJSONObject("params") ?: return null
    val decisions = if (method == "item/commandExecution/requestApproval") {
      val array = params.optJSONArray("availableDecisions") ?: return null
      // A single non-string decision rejects the whole request.
      List(array.length()) { array.opt(it) as? String ?: return null }
    } else if (method == "item/fileChange/requestApproval") {
      // File changes always offer just accept and decline.
      listOf("accept", "decline")
    } else return null
    val command = params.opt("command") as? String
    val reason = params.opt("reason") as? String
    if (!CodexAccessoryApprovalPolicy.isEligible(
        method, decisions, command, reason,
        params.has("networkApprovalContext"),
        params.has("additionalPermissions"),
        params.has("proposedExecpolicyAmendment"),
        params.has("grantRoot"))) return null
    return when (method) {
      "item/commandExecution/requestApproval" -> "Command approval — $command"
      "item/fileChange/requestApproval" -> "File change approval — $reason"
      else -> null
    }
  }

  private companion object { const val ASK_TTL_MS = 60_000L }
}
