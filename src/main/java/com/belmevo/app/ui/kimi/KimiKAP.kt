/*
 * Turns a session history JSON object into display rows, pending interaction controls and question
 * answer payloads. rows walks the history items in order. A turn yields its prompt (or the
 * matching local input), its attachments, its state and then its step frames, while any other item
 * yields a marker. After that come the extra event frames and finally the local inputs that were
 * not bound to a turn. The managedNativePaper flag chooses between a condensed view (status only
 * for failed turns, tool and tool_output rows, generic activity markers) and a raw view that shows
 * states and markers as they are. controls and questionAnswer do not depend on rows or on each
 * other.
 */
package com.belmevo.app.ui.kimi

import org.json.JSONArray
import org.json.JSONObject

internal object KimiKAP {
    fun controls(history: JSONObject): List<JSONObject> {
        val pending = history.optJSONArray("pending_interactions") ?: JSONArray()
        // Entries in pending_interactions that are not strings are dropped rather than failing.
        val ids = (0 until pending.length()).mapNotNull { pending.opt(it) as? String }.toSet()
        // An interaction becomes a control only if its id is listed as pending and its own state
        // is also "pending"; if either check fails, it is skipped.
        return history.optJSONArray("interactions")?.objects()?.mapNotNull { item ->
            val id = item.optString("interactionId")
            if (id !in ids || item.optString("state") != "pending") return@mapNotNull null
            // Controls are always tagged kap=true, and request defaults to an empty object so
            // callers can read it without a null check.
            JSONObject()
                .put("requestId", id)
                .put("kind", item.optString("interactionKind"))
                .put("kap", true)
                .put("request", item.optJSONObject("request") ?: JSONObject())
        } ?: emptyList()
    }

    /**
     * Returns null whenever any question's input is invalid, so a partial answer is never
     * produced.
     */
    fun questionAnswer(
        questions: List<JSONObject>,
        selections: Map<String, List<String>>,
        other: Map<String, String>,
        skipped: Set<String>
    ): JSONObject? {
        val answers = JSONObject()
        for (question in questions) {
            // A question without a string id rejects the whole answer.
            val questionId = question.opt("id") as? String ?: return null
            // Skipping takes priority: any selections or other text for a skipped question are
            // ignored.
            if (questionId in skipped) {
                answers.put(questionId, JSONObject().put("kind", "skipped"))
                continue
            }
            val selected = selections[questionId].orEmpty()
            val otherText = other[questionId].orEmpty()
            val optionIds = question.optJSONArray("options")?.objects()
                ?.mapNotNull { it.opt("id") as? String }?.toSet().orEmpty()
            // Duplicate selections are rejected; for example ["a","a"] gives sizes 2 versus 1.
            if (selected.size != selected.toSet().size) return null
            // Every selected id must be one of the question's option ids.
            if (!optionIds.containsAll(selected)) return null
            val multi = question.optBoolean("multi_select")
            if (!multi && selected.size > 1) return null
            // Free text is only accepted when the question sets allow_other.
            if (otherText.isNotEmpty() && !question.optBoolean("allow_other")) return null
            val answer = if (otherText.isNotEmpty()) {
                // A single-select question takes either an option or free text, never both.
                if (!multi && selected.isNotEmpty()) return null
                // Example: options a and b with multi_select true, selections ["a","b"] and other
                // text "x" give multi_with_other with option_ids ["a","b"] and other_text "x".
                if (selected.isEmpty()) {
                    JSONObject().put("kind", "other").put("text", otherText)
                } else {
                    JSONObject()
                        .put("kind", "multi_with_other")
                        .put("option_ids", JSONArray(selected))
                        .put("other_text", otherText)
                }
            } else if (multi && selected.isNotEmpty()) {
                JSONObject().put("kind", "multi").put("option_ids", JSONArray(selected))
            } else if (selected.isNotEmpty()) {
                // Example: single select with ["a"] and no text gives
                // {"kind":"single","option_id":"a"}.
                JSONObject().put("kind", "single").put("option_id", selected.first())
            } else {
                // A question that is not skipped, has no selection and has no text makes the whole
                // result null.
                return null
            }
            answers.put(questionId, answer)
        }
        // An empty question list still yields a question payload, with an empty answers object.
        return JSONObject().put("kind", "question").put("answers", answers)
    }

    fun rows(
        history: JSONObject,
        events: List<JSONObject> = emptyList(),
        localInputs: List<JSONObject> = emptyList()
    ): List<KimiPaperRow> {
        val rows = mutableListOf<KimiPaperRow>()
        // Collects the operationIds of local inputs already rendered inside a turn, so the final
        // step can leave them out.
        val boundOperationIds = linkedSetOf<String>()
        val managed = history.optBoolean("managedNativePaper")
        history.optJSONArray("items")?.objects()?.forEachIndexed { index, item ->
            if (item.optString("kind") == "turn") {
                // When turnId is missing, the item index stands in, so row ids stay distinct per
                // item.
                val turnId = item.optString("turnId", index.toString())
                val startedAt = KimiPaper.messageTime(item.opt("startedAt"))
                val triggerOperationId = item.optString("triggerPromptId")
                // A local input is tied to a turn when its operationId equals the turn's
                // triggerPromptId; it then replaces the history prompt.
                val localTurn = localInputs.firstOrNull { it.optString("operationId") == triggerOperationId }
                if (localTurn != null) {
                    boundOperationIds.add(triggerOperationId)
                    // Detail is cleared on the local rows, and a missing sentAt falls back to the
                    // turn's start time.
                    KimiPaper.rows(emptyList(), listOf(localTurn)).forEach { row ->
                        rows.add(row.copy(detail = "", sentAt = row.sentAt ?: startedAt))
                    }
                } else {
                    item.optString("prompt").takeIf(String::isNotBlank)?.let { prompt ->
                        rows.add(
                            KimiPaperRow(
                                id = "kap:$turnId:prompt",
                                role = "user_message_chunk",
                                text = prompt,
                                sentAt = startedAt
                            )
                        )
                    }
                }
                val attachments = history.optJSONArray("attachments")?.objects() ?: emptyList()
                val attachmentIds = item.optJSONArray("attachmentIds") ?: JSONArray()
                // History attachments are listed only when no local input was bound to the turn.
                if (localTurn == null) for (attachmentIndex in 0 until attachmentIds.length()) {
                    val attachmentId = attachmentIds.optString(attachmentIndex)
                    val attachment = attachments.firstOrNull { it.optString("attachmentId") == attachmentId }
                    rows.add(
                        KimiPaperRow(
                            id = "kap:$turnId:attachment:$attachmentId",
                            role = "user_message_chunk",
                            text = attachment?.optString("name")?.takeIf(String::isNotBlank) ?: "图片".copy("Image"),
                            image = attachment?.optString("data")?.takeIf(String::isNotBlank),
                            detail = if (attachment?.has("data") == true) "" else "附件暂不可用".copy("Attachment unavailable"),
                            sentAt = startedAt
                        )
                    )
                }
                val state = item.optString("state", "unknown")
                // In the raw view every turn gets a turn_state row with its state, or "unknown"
                // when the state is missing. In the managed view only cancelled, failed or error
                // states add a status row.
                if (!managed) {
                    rows.add(KimiPaperRow(id = "kap:$turnId:state", role = "turn_state", text = state))
                } else if (state in setOf("cancelled", "failed", "error")) {
                    rows.add(
                        KimiPaperRow(
                            id = "kap:$turnId:state",
                            role = "status",
                            text = when (state) {
                                "cancelled" -> "已停止".copy("Stopped")
                                else -> "本轮未完成".copy("This turn did not complete.")
                            }
                        )
                    )
                }
                item.optJSONArray("steps")?.objects()?.forEach { step ->
                    step.optJSONArray("frames")?.objects()?.forEachIndexed { frameIndex, frame ->
                        val rawKind = frame.optString("kind", "unknown")
                        // When frameId is missing, it falls back to stepId and the frame index,
                        // for example "s1:0".
                        val frameId = frame.optString("frameId", "${step.optString("stepId")}:$frameIndex")
                        // Text frames from the user become user_message_chunk and all other text
                        // frames become agent_message_chunk; thinking maps to a thought chunk, and
                        // every other kind is used as the role unchanged.
                        val kind = when (rawKind) {
                            "text" -> if (frame.optString("role") == "user") "user_message_chunk" else "agent_message_chunk"
                            "thinking" -> "agent_thought_chunk"
                            else -> rawKind
                        }
                        if (managed && rawKind == "tool") {
                            // The structured input is preferred when present; otherwise the plain
                            // inputText is used.
                            val payload = frame.opt("input")?.toString() ?: frame.optString("inputText")
                            rows.add(
                                KimiPaperRow(
                                    id = "kap:$turnId:$frameId",
                                    role = "tool",
                                    text = payload,
                                    title = frame.optString("name", "工具".copy("Tool")),
                                    detail = frame.optString("state")
                                )
                            )
                            // A result row is added only when output exists and is not JSON null.
                            frame.opt("output").takeIf { it != JSONObject.NULL }?.let { output ->
                                rows.add(
                                    KimiPaperRow(
                                        id = "kap:$turnId:$frameId:result",
                                        role = "tool_output",
                                        text = output.toString()
                                    )
                                )
                            }
                        } else {
                            // Non-text frames show their message, or the whole frame
                            // pretty-printed with an indent of 2 when there is no message. Only
                            // user chunks receive the turn's start time.
                            val text = if (rawKind in setOf("text", "thinking")) frame.optString("text") else frame.optString("message", frame.toString(2))
                            rows.add(
                                KimiPaperRow(
                                    id = "kap:$turnId:$frameId",
                                    role = kind,
                                    text = text,
                                    sentAt = if (kind == "user_message_chunk") startedAt else null
                                )
                            )
                        }
                    }
                }
            } else if (managed) {
                val marker = item.optString("marker")
                // In the managed view the undo, date_change, permission_mode and interruption
                // markers are hidden, and every other marker becomes a generic activity row titled
                // with its marker name.
                if (marker !in setOf("undo", "date_change", "permission_mode", "interruption")) {
                    rows.add(
                        KimiPaperRow(
                            id = "kap:marker:${item.optString("markerId", index.toString())}",
                            role = "activity",
                            text = "原生活动".copy("Native activity"),
                            title = marker
                        )
                    )
                }
            } else {
                // In the raw view a marker shows its full item JSON.
                rows.add(KimiPaperRow(id = "kap:marker:${item.optString("markerId", index.toString())}", role = "native_marker", text = item.toString(2)))
            }
        }
        events.forEach { event ->
            val frame = event.optJSONObject("frame") ?: return@forEach
            val type = frame.optString("type")
            // Transcript frames and the interaction, usage, usage_update and session_info_update
            // frames are skipped. The remaining frames get ids from their seq, which defaults to 0
            // when missing.
            if (type.startsWith("transcript.") || type in setOf("interaction", "usage", "usage_update", "session_info_update")) return@forEach
            rows.add(KimiPaperRow(id = "kap:event:${event.optLong("seq")}", role = type, text = frame.toString(2)))
        }
        // Local inputs already rendered with their turn are not repeated.
        KimiPaper.rows(
            emptyList(),
            localInputs.filter { it.optString("operationId") !in boundOperationIds }
        ).let(rows::addAll)
        // Row order is history rows first, then event rows, then unbound local inputs.
        return rows
    }
}
