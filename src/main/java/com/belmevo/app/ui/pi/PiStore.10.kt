package com.belmevo.app.ui.pi

import androidx.lifecycle.DefaultLifecycleObserver
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class PiStore : DefaultLifecycleObserver {
  internal var generation = 0L
  private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob() + CoroutineName("pi-store"))
  internal val mutable = MutableStateFlow(PiState())
  val state: StateFlow<PiState> = mutable
  private val inFlight = mutableSetOf<String>()

  private suspend fun sendPiPrompt(
    text: String,
    attachments: List<JSONObject>,
    operation: String,
    beforeHandoff: () -> Unit = {}
  ): JSONObject {
    val value = state.value
    check(value.canSend)
    val ref = requireNotNull(value.ref)
    // Captured so later checks can tell whether the store moved to a new generation while this
    // send was suspended.
    val generation = this.generation
    mutable.update { it.copy(sending = true) }
    try {
      // Text attachments are appended to the message, image attachments travel separately.
      val message = text + attachments.filter { it.optString("type") == "text" }
        .joinToString("") { "\n" + it.optString("text") }
      val images = attachments.filter { it.optString("type") == "image" }
      val prompt = JSONObject().put("message", message)
      if (images.isNotEmpty()) {
        prompt.put("images", JSONArray(images))
      }
      // The serialized prompt must not exceed 5 MiB.
      require(prompt.toString().toByteArray(Charsets.UTF_8).size <= 5242880)
      val request = JSONObject().put("prompt", prompt).put("operationId", operation)
      journal(operation, "send", request, ref, text)

      // Re-checked after journaling so the local entry is never added to a different generation or
      // ref.
      check(current(generation) && state.value.ref == ref)
      val local = JSONObject().put("role", "user").put("operationId", operation)
        .put("localOperation", true)
        .put("timestamp", System.currentTimeMillis())
      val content = JSONArray().put(JSONObject().put("type", "text").put("text", message))
      for (image in images) {
        content.put(image)
      }
      val entry = local.put("content", content)
        .put("detail", copy("\u672c\u673a\u63d0\u4ea4\u8bb0\u5f55", "Local submission"))
      mutable.update { it.copy(messages = it.messages + entry) }
      savePaper()
      receipt(operation, "unconfirmed")
      // Runs after the local entry and receipt are saved, and before the request leaves.
      beforeHandoff()
      inFlight.add(operation)

      val response: JSONObject = try {
        rpc("send", request, ref)
      } finally {
        // Removed even when rpc throws, so a failed send never stays in flight.
        inFlight.remove(operation)
      }
      check(current(generation) && state.value.ref == ref)
      // A response without "state" is recorded as "unconfirmed".
      receipt(operation, response.optString("state", "unconfirmed"))
      return response
    } finally {
      // Only the generation that set sending clears it, leaving a newer state untouched.
      if (current(generation)) {
        mutable.update { it.copy(sending = false) }
      }
    }
  }

  suspend fun sendExternal(
    text: String,
    target: String?,
    operationId: String,
    beforeHandoff: () -> Unit
  ): String {
    // A mismatched target throws before any state changes.
    if (target.isNullOrBlank() || target != voiceTargetId) {
      throw IllegalStateException("Check failed.")
    }
    sendPiPrompt(text, emptyList(), operationId, beforeHandoff)
    return target
  }

  fun perform(kind: String, body: JSONObject = JSONObject()): Job =
    scope.launch { performNow(kind, body) }
}
