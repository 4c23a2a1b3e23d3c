/*
 * Reconciles a native conversation history window with freshly fetched pages and turns it into
 * paper rows. refreshWindow lays a new window over the shown one when the revision is unchanged.
 * Otherwise it pages backwards through fetchOlder and merge until the previously oldest turn
 * reappears. rows puts status rows first, then the native projection, then events past throughSeq.
 */
package com.belmevo.app.ui.kimi

import org.json.JSONArray
import org.json.JSONObject

object KimiNativePaper {
  /**
   * Returns a new window. fetchOlder receives the beforeTurn cursor and the expected revision, and
   * any other revision in its answer throws.
   */
  suspend fun refreshWindow(latest: JSONObject, previous: JSONObject, fetchOlder: suspend (String, String) -> JSONObject): JSONObject {
    val revision = latest.optString("revision")
    val oldest = previous.optJSONArray("items")?.objects()?.firstOrNull { it.optString("kind") == "turn" }?.optString("turnId")
    // When the revision is unchanged, previous items whose id no latest item shares stay in front
    // and latest items follow. Attachments are spliced by attachmentId the same way.
    if (revision == previous.optString("revision")) {
      val merged = JSONObject(latest.toString())
      val replacing = latest.optJSONArray("items")?.objects().orEmpty().map(::refreshWindowId).toSet()
      val retained = previous.optJSONArray("items")?.objects().orEmpty().filter { refreshWindowId(it) !in replacing }
      merged.put("items", JSONArray(retained + latest.optJSONArray("items")?.objects().orEmpty()))
      val replacingAttachments = latest.optJSONArray("attachments")?.objects().orEmpty().map { it.optString("attachmentId") }.toSet()
      val retainedAttachments = previous.optJSONArray("attachments")?.objects().orEmpty().filter { it.optString("attachmentId") !in replacingAttachments }
      merged.put("attachments", JSONArray(retainedAttachments + latest.optJSONArray("attachments")?.objects().orEmpty()))
      // Kept older items mean paging continues from previous's cursor. put with a null value
      // removes the key.
      if (retained.isNotEmpty()) { merged.put("has_more", previous.opt("has_more")); merged.put("beforeTurn", previous.opt("beforeTurn")) }
      merged.put("sourceReset", previous.opt("sourceReset"))
      return merged
    }
    if (oldest.isNullOrEmpty()) return latest
    var current = latest
    val seen = linkedSetOf<String>()
    // Page backwards until the previously oldest turn is part of the window again.
    repeat(64) {
      if (current.optJSONArray("items")?.objects().orEmpty().any { it.optString("turnId") == oldest }) return current
      // History ran out before the anchor turn was found, so the window is flagged as reset.
      if (!current.optBoolean("has_more")) return JSONObject(current.toString()).put("sourceReset", true)
      val cursor = current.optString("beforeTurn")
      // An empty or repeated cursor would loop without end, so it aborts; 64 fetches is the hard
      // cap.
      if (cursor.isEmpty() || !seen.add(cursor)) error("Invalid native history cursor")
      val older = fetchOlder(cursor, revision)
      if (older.optString("revision") != revision) error("Native history changed")
      current = merge(older, current, true) ?: error("Native history changed")
    }
    error("Native history page limit")
  }
  /**
   * Identity for splicing is turnId, else markerId, else the item's whole JSON text.
   */
  private fun refreshWindowId(item: JSONObject): String = item.optString("turnId", item.optString("markerId", item.toString()))

  fun merge(page: JSONObject, previous: JSONObject, older: Boolean): JSONObject? {
    // Null means rejected; for example, a page at generation 3 is refused against a window at
    // generation 5.
    if (!page.has("revision") || !page.has("generation") || page.optJSONArray("items") == null || page.optLong("generation") < previous.optLong("generation")) return null
    if (older && page.optString("revision") != previous.optString("revision")) return null
    if (!older) return page
    val merged = JSONObject(previous.toString())
    val incoming = page.optJSONArray("items")!!.objects()
    val incomingIds = incoming.map { it.optString("turnId", it.optString("markerId", it.toString())) }.toSet()
    // Older items go first, and a previous item sharing an id with a page item is dropped in
    // favour of the page copy.
    merged.put("items", JSONArray(incoming + previous.optJSONArray("items")?.objects().orEmpty().filter { it.optString("turnId", it.optString("markerId", it.toString())) !in incomingIds }))
    val attachments = previous.optJSONArray("attachments")?.objects().orEmpty()
    val have = attachments.map { it.optString("attachmentId") }.toSet()
    merged.put("attachments", JSONArray(attachments + page.optJSONArray("attachments")?.objects().orEmpty().filter { it.optString("attachmentId") !in have }))
    // The older page now bounds the window's start, so its cursor and generation are taken.
    listOf("has_more", "beforeTurn", "generation").forEach { merged.put(it, page.opt(it)) }
    return merged
  }

  fun rows(history: JSONObject, events: List<JSONObject>, localInputs: List<JSONObject>, receipts: Map<String, String>): List<KimiPaperRow> {
    // With no throughSeq and no native_frame event there is nothing native to project, so plain
    // event rows are used.
    if (!history.has("throughSeq") && events.none { it.optJSONObject("payload")?.optString("kind") == "native_frame" }) return KimiPaper.rows(events, localInputs, receipts)
    val throughSeq = history.optLong("throughSeq")
    val nativeProjection = KimiNativeTranscript.project(history, events)
    val nativeIds = nativeProjection.optJSONArray("items")?.objects().orEmpty().map { it.optString("triggerPromptId") }.filter { it.isNotBlank() }.toSet()
    val coveredArray = history.optJSONArray("coveredOperationIds") ?: JSONArray()
    val covered = List(coveredArray.length(), coveredArray::optString).toSet()
    val pending = linkedMapOf<String, JSONObject>()
    // Owned-input updates are grouped by sourceMessageId in seq order, concatenating content
    // blocks; a later sentAt overwrites an earlier one.
    events.sortedBy { it.optLong("seq") }.forEach { event ->
      val update = event.optJSONObject("payload")?.optJSONObject("notification")?.optJSONObject("update") ?: return@forEach
      if (update.optString("sourceKind") != "owned_input") return@forEach
      val id = update.optString("sourceMessageId"); val content = update.optJSONObject("content") ?: return@forEach
      pending.getOrPut(id) { JSONObject().put("operationId", id).put("blocks", JSONArray()) }.getJSONArray("blocks").put(content)
      if (update.has("sentAt")) pending.getValue(id).put("sentAt", update.opt("sentAt"))
    }
    val existing = localInputs.map { it.optString("operationId") }.toSet()
    // A local input wins over an event-derived one with the same operationId.
    val allPending = localInputs + pending.filterKeys { it !in existing }.values
    val pendingInputs = allPending.filter { it.optString("operationId") !in covered }
    // The tail keeps events after throughSeq unless their message already appears natively; a
    // missing id reads as empty, which nativeIds never holds.
    val tailUpdates = events.filter { it.optLong("seq") > throughSeq && it.optJSONObject("payload")?.optJSONObject("notification")?.optJSONObject("update")?.optString("sourceMessageId").orEmpty() !in nativeIds }
    val leadingStatus = mutableListOf<KimiPaperRow>()
    if (history.optBoolean("sourceReset")) leadingStatus += KimiPaperRow("native:source-reset", "status", copy("电脑上的原生会话历史已变更", "The native conversation history changed on the computer."))
    if (nativeProjection.optBoolean("incomplete")) leadingStatus += KimiPaperRow("native:incomplete", "status", copy("正在等待完整会话内容", "Waiting for the complete conversation."))
    // Pending inputs already echoed by the projection render inside it; the rest render with the
    // tail updates.
    val projectedCovered = pendingInputs.filter { it.optString("operationId") in nativeIds }
    return leadingStatus + KimiKAP.rows(nativeProjection, localInputs = projectedCovered) + KimiPaper.rows(tailUpdates, pendingInputs.filter { it.optString("operationId") !in nativeIds }, receipts)
  }
}
