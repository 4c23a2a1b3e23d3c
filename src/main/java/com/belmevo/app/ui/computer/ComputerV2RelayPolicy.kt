/*
 * Pure functions that choose the v2 relay contract and fold relay events into a paper snapshot.
 * Phone and service must both reach protocol 2 before the accepted-then-events contract or any
 * command is allowed. applyEvent drops events for other sessions or older revisions. It then
 * rebuilds the message list, either by upserting full messages by id or by regenerating temporary
 * live rows from text and tool names. The other functions return English or Chinese text.
 */
package com.belmevo.app.ui.computer

/** Pure v2 paper state machine. */
object ComputerV2RelayPolicy {
  const val PHONE_PROTOCOL_VERSION = 2

  /**
   * Null counts as protocol 1, and any value of 2 or more becomes 2, so 5 gives 2 and 0 gives 1.
   */
  fun clientProtocol(raw: Int?): Int = if ((raw ?: 1) >= 2) 2 else 1

  fun sendContract(phoneProtocol: Int, serviceProtocol: Int): ComputerSendContract {
    return if (phoneProtocol >= 2 && serviceProtocol >= 2) ComputerSendContract.AcceptedThenEvents else ComputerSendContract.WaitForText
  }

  fun canSendCommand(
    command: ComputerV2Command,
    phoneProtocol: Int,
    serviceProtocol: Int,
    capabilities: ComputerServiceCapabilities,
  ): Boolean {
    if (phoneProtocol < 2 || serviceProtocol < 2) return false
    return when (command) {
      ComputerV2Command.Steer -> capabilities.steer
      // Interact is allowed if either questions or approvals is advertised.
      ComputerV2Command.Interact -> capabilities.questions || capabilities.approvals
      ComputerV2Command.Events -> capabilities.events
    }
  }

  fun engineOnDisconnect(): String = "computer"

  fun applyEvent(current: ComputerPaperSnapshot, event: ComputerRelayEvent, watchingSessionId: String): ComputerPaperSnapshot {
    // A blank watched id ignores every event, even one whose sessionId is also blank.
    if (event.sessionId != watchingSessionId || watchingSessionId.isBlank()) return current
    // A revision of 0 or less is unversioned and always applies. An equal revision also applies,
    // so a repeat of revision 7 over snapshot 7 is processed again.
    if (event.revision > 0 && event.revision < current.revision) return current
    val candidate = current.copy(sessionId = event.sessionId, revision = if (event.revision > 0) event.revision else current.revision)
    return when (event.kind) {
      "live" -> {
        // Full messages win when present. Otherwise text and tools rebuild the live rows. A live
        // update clears any capability limit and pending approval.
        val messages = event.messages?.let { upsert(current.messages, it) } ?: replacingAssistant(current.messages, event.text, event.tools, false, current.positionOffset)
        candidate.copy(messages = messages, capabilityLimit = null, pendingApproval = null)
      }
      "done" -> {
        // Without messages, the assistant row gets a position-based id that ends the live turn.
        // Sending and the queue count are reset.
        val messages = event.messages?.let { upsert(current.messages, it) } ?: replacingAssistant(current.messages, event.text, event.tools, true, current.positionOffset)
        candidate.copy(messages = messages, sending = false, queued = 0, capabilityLimit = null, pendingApproval = null)
      }
      "queued" -> candidate.copy(queued = event.queued, sending = false)
      "capability_limit" -> candidate.copy(
        capabilityLimit = event.capabilityLimit,
        pendingApproval = if (event.capabilityLimit == ComputerCapabilityLimit.Approval) ComputerPendingApproval.parse(event.interactionJson) else null,
        sending = false,
      )
      else -> candidate
    }
  }

  fun upsert(current: List<ComputerRelayMessage>, incoming: List<ComputerRelayMessage>): List<ComputerRelayMessage> {
    // Live rows are removed first, because the incoming list replaces them.
    val result = current.filterNot { it.id == "live-assistant" || it.id.startsWith("live-tool-") }.toMutableList()
    incoming.forEach { next ->
      val existing = result.indexOfFirst { it.id == next.id }
      when {
        // A matching id is replaced in place and keeps its position.
        existing >= 0 -> result[existing] = next
        next.role == "user" -> {
          // Replace the optimistic local row instead of duplicating it.
          val optimistic = result.indexOfFirst { it.id.startsWith("local-") && it.role == "user" && it.text == next.text }
          // Only the first matching optimistic row is replaced, so two identical local messages
          // need two incoming ones.
          if (optimistic >= 0) result[optimistic] = next else result.add(next)
        }
        else -> result.add(next)
      }
    }
    return result
  }

  fun replacingAssistant(
    messages: List<ComputerRelayMessage>,
    text: String,
    tools: List<String>,
    done: Boolean,
    positionOffset: Int = 0,
  ): List<ComputerRelayMessage> {
    val result = messages.filterNot { it.id == "live-assistant" || it.id.startsWith("live-tool-") }.toMutableList()
    // Tool ids restart at 0 on each call, so each update fully replaces the earlier tool rows.
    tools.forEachIndexed { index, tool ->
      result.add(ComputerRelayMessage("live-tool-$index", "tool", tool, card = "tool"))
    }
    if (text.isNotEmpty()) {
      // A finished reply is keyed by position. The count includes live rows before they were
      // removed, so offset 10 with 3 input messages gives a-13.
      result.add(ComputerRelayMessage(if (done) "a-${positionOffset + messages.size}" else "live-assistant", "assistant", text))
    }
    return result
  }

  fun capabilityLimitCopy(kind: ComputerCapabilityLimit, zh: Boolean): String = when (kind) {
    ComputerCapabilityLimit.Question -> if (zh) "电脑端正在提问。请在 Mac 上回答后继续。" else "Quanemex on this Mac is asking a question. Answer it there to continue."
    ComputerCapabilityLimit.Approval -> if (zh) "电脑端正在等待批准。请在 Mac 上处理。" else "Quanemex on this Mac is waiting for approval. Handle it there."
    ComputerCapabilityLimit.Steer -> if (zh) "这台手机不能立即补充。任务已排队，可在 Mac 上继续。" else "This phone cannot steer the live turn. It is queued; continue on the Mac."
  }

  fun approvalFailureCopy(status: Int?, code: String?, zh: Boolean): String {
    return when {
      // A 409 with either code means the approval was resolved elsewhere. Other 409 codes get the
      // generic message.
      status == 409 && (code == "already_handled" || code == "no_pending_interaction") ->
        if (zh) "这次批准已经在别处处理过了。" else "This approval was already handled."
      status == 503 -> if (zh) "电脑不在线，没有处理这次批准。" else "The computer is offline; nothing was approved."
      else -> if (zh) "没有完成这个操作。" else "That didn't go through."
    }
  }

  fun queuedCopy(zh: Boolean): String = if (zh) "已排队" else "Queued"

  /**
   * Only a strictly newer remote revision counts. An equal revision returns false.
   */
  fun reconcileRevision(local: Int, remote: Int): Boolean = remote > local

  fun lidCloseKeepsComputerHarness(): Boolean = true
}
