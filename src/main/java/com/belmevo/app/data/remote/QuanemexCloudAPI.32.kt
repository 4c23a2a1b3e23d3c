package com.belmevo.app.data.remote

import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.model.CCOption
import com.belmevo.app.data.model.CCQuestion
import com.belmevo.app.data.model.CCSubagentRosterAgent
import com.belmevo.app.data.model.CodexQuestionReply
import com.belmevo.app.data.model.CodexQuestionReplyPatch
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state, so every decode depends only on the JSON it is given. Unrecognised event kinds
 * map to CCFrame.Unknown rather than failing.
 */
@Singleton
class QuanemexCloudAPI {

    // Turns a remote event kind and its payload into a CCFrame.
    @Throws(JSONException::class)
    private fun decodeCCEvent(kind: String, p: JSONObject): CCFrame =
        when (kind) {
            "system_init" ->
                CCFrame.SystemInit(
                    model = if (p.isNull("model")) null else p.optString("model", null),
                    cwd = if (p.isNull("cwd")) null else p.optString("cwd", null),
                    sessionId = ccStr(p, "session_id", "sessionId"),
                )
            "device_tool_call" ->
                CCFrame.DeviceToolCall(
                    callId = ccStr(p, "callId", "call_id") ?: "",
                    tool = p.optString("tool", ""),
                    paramsJson = (p.opt("params") ?: JSONObject()).toString(),
                )
            "watch_ok" -> CCFrame.WatchOk(entryCount = p.optInt("entryCount", 0), periodic = p.optBoolean("periodic", false))
            "watch_failed" -> CCFrame.WatchFailed
            "auth_expired" ->
                CCFrame.AuthExpired(
                    engine = p.optString("engine", ""),
                    message = p.optString("message", "").ifBlank { null },
                    delivery = p.optString("delivery", "").ifBlank { null },
                    reason = p.optString("reason", "").ifBlank { null },
                )
            "account_status" -> CCFrame.AccountStatus(state = p.optString("state", ""), reason = p.optString("reason", "").ifBlank { null })
            "send_receipt" -> CCFrame.SendReceipt(
                requestId = ccStr(p, "requestId", "request_id"),
                ok = if (p.has("ok") && !p.isNull("ok")) p.optBoolean("ok") else null,
                error = ccStr(p, "error"),
            )
            "control_receipt" -> CCFrame.CodexControlReceipt(p.toString())
            "interrupt_receipt" -> CCFrame.CodexInterruptReceipt(p.toString())
            "delivery_outcome" -> CCFrame.DeliveryOutcome(requestId = ccStr(p, "requestId", "request_id"), status = ccStr(p, "status"))
            // Only integral values that fit into a non-negative Int are taken as a start index.
            "transcript_hint" -> CCFrame.TranscriptHint(reason = ccStr(p, "reason"), startIndex = p.opt("startIndex").let { if (it is Int || it is Long) (it as Number).toLong().takeIf { l -> l in 0L..Int.MAX_VALUE.toLong() }?.toInt() else null })
            "transcript_append" ->
                CCFrame.TranscriptAppend(
                    startIndex = p.optInt("startIndex", 0),
                    entries = decodeEntries(p.optJSONArray("entries") ?: JSONArray()),
                    total = p.optInt("total", 0),
                )
            "transcript_reset" -> CCFrame.TranscriptReset
            "queue_status" ->
                CCFrame.QueueStatus(
                    itemsJson = (p.opt("items") ?: JSONArray()).toString(),
                    activeTurnId = ccStr(p, "activeTurnId", "active_turn_id"),
                    canSteer = p.optBoolean("canSteer", p.optBoolean("can_steer", false)),
                )
            "session_status" -> CCFrame.SessionStatus(state = if (p.isNull("state")) null else p.optString("state", null), live = if (p.has("live")) p.optBoolean("live") else null)
            "sessions_changed" -> CCFrame.SessionsChanged
            "status" -> CCFrame.Status(p.optString("state", "idle"))
            "stream_open" -> CCFrame.StreamOpen
            "stream_text_delta" -> {
                // optString returns "" for a missing key and the text "null" for a JSON null. Both
                // become a real null here, as does a blank id.
                val item = p.optString("itemId").takeIf { it.isNotBlank() && it != "null" }
                val turn = p.optString("turnId").takeIf { it.isNotBlank() && it != "null" }
                // An absent "streaming" key gives null, which is kept apart from an explicit
                // false.
                CCFrame.StreamTextDelta(
                    index = p.optInt("index", 0),
                    text = p.optString("text", ""),
                    itemId = item,
                    turnId = turn,
                    replace = p.optBoolean("replace", false),
                    streaming = if (p.has("streaming")) p.optBoolean("streaming") else null,
                )
            }
            "stream_thinking_delta" -> CCFrame.StreamThinkingDelta(index = p.optInt("index", 0), text = p.optString("text", ""))
            "tool_use" ->
                CCFrame.ToolUse(
                    id = p.optString("id", ""),
                    name = p.optString("name", "tool"),
                    inputJson = p.opt("input")?.toString() ?: "",
                )
            "tool_result" ->
                CCFrame.ToolResult(
                    toolUseId = ccStr(p, "tool_use_id", "toolUseId") ?: "",
                    content = ccContentToText(p.opt("content")),
                    isError = p.optBoolean("is_error", p.optBoolean("isError", false)),
                )
            "tool_progress" ->
                CCFrame.ToolProgress(
                    toolUseId = ccStr(p, "tool_use_id", "toolUseId") ?: "",
                    toolName = ccStr(p, "tool_name", "toolName") ?: "tool",
                    elapsedSeconds = p.optDouble("elapsed_time_seconds", p.optDouble("elapsedSeconds", 0.0)),
                )
            "file_change" ->
                CCFrame.FileChange(
                    p.optString("id", ""),
                    normalizeFileChanges(p.opt("changes")),
                    if (p.isNull("status")) null else p.optString("status", null),
                )
            "usage" -> CCFrame.Usage(outputTokens = p.optInt("output_tokens", p.optInt("outputTokens", 0)))
            "assistant" -> CCFrame.Assistant(uuid = if (p.isNull("uuid")) null else p.optString("uuid", null), index = p.optInt("index", 0), text = p.optString("text", ""))
            "term_turn" -> CCFrame.TermTurn(running = p.optBoolean("running", false))
            "ask_user_request" ->
                CCFrame.AskUserRequest(
                    requestId = ccStr(p, "requestId", "request_id") ?: "",
                    questions = decodeQuestions(p.optJSONArray("questions") ?: JSONArray()),
                )
            "ask_user_resolved" -> CCFrame.AskUserResolved(requestId = ccStr(p, "requestId", "request_id") ?: "")
            "user" ->
                CCFrame.UserText(
                    uuid = if (p.isNull("uuid")) null else p.optString("uuid", null),
                    text = p.optString("text", ""),
                    timestampISO = if (p.isNull("timestamp")) null else p.optString("timestamp", null),
                )
            "activity_status" ->
                CCFrame.ActivityStatus(
                    phase = p.optString("phase", "working"),
                    active = p.optBoolean("active", true),
                    summary = if (p.isNull("summary")) null else p.optString("summary", null),
                    runningCount = if (p.has("count")) p.optInt("count") else null,
                    startedAt = p.optString("startedAt").ifBlank { p.optString("started_at") }.ifBlank { null },
                    stepCurrent = if (p.has("stepCurrent")) p.optInt("stepCurrent") else null,
                    stepTotal = if (p.has("stepTotal")) p.optInt("stepTotal") else null,
                    filesChanged = if (p.has("filesChanged")) p.optInt("filesChanged") else null,
                    additions = if (p.has("added")) p.optInt("added") else null,
                    deletions = if (p.has("removed")) p.optInt("removed") else null,
                    actionSummary = p.optString("actionSummary").ifBlank { p.optString("action_summary") }.ifBlank { null },
                )
            "desktop_status" -> CCFrame.DesktopStatus(alive = p.optBoolean("alive", false))
            "result_error" ->
                CCFrame.ResultError(
                    ccContentToText(p.opt("errors")),
                    p.optString("requestId").takeIf { it.isNotBlank() },
                )
            "bridge_online" -> CCFrame.BridgeOnline
            "bridge_offline" -> CCFrame.BridgeOffline
            "tui_status" ->
                CCFrame.TuiStatus(
                    verb = p.optString("verb", "").ifBlank { null },
                    tip = p.optString("tip", "").ifBlank { null },
                    error = p.optString("error", "").ifBlank { null },
                    elapsedSeconds = if (p.has("elapsed_seconds") && !p.isNull("elapsed_seconds")) {
                        // The snake_case key wins. An explicit JSON null under it falls through to
                        // the camelCase spelling. optInt also turns a numeric string or a double
                        // into an Int, so 12.9 becomes 12.
                        p.optInt("elapsed_seconds")
                    } else if (p.has("elapsedSeconds") && !p.isNull("elapsedSeconds")) {
                        p.optInt("elapsedSeconds")
                    } else {
                        null
                    },
                    outputTokens = if (p.has("output_tokens") && !p.isNull("output_tokens")) {
                        // Same precedence as elapsed seconds. output_tokens is read first, and
                        // camelCase is used only when it is absent or null.
                        p.optInt("output_tokens")
                    } else if (p.has("outputTokens") && !p.isNull("outputTokens")) {
                        p.optInt("outputTokens")
                    } else {
                        // Neither spelling usable, so the count is reported as unknown rather than
                        // 0.
                        null
                    },
                )
            "model_info" ->
                ccStr(p, "model")?.let { model ->
                    CCFrame.ModelInfo(
                        model = model,
                        effort = ccStr(p, "effort"),
                        serviceTier = ccStr(p, "serviceTier"),
                    )
                } ?: CCFrame.Unknown
            "reasoning_summary" ->
                CCFrame.ReasoningSummary(
                    id = p.optString("id", p.optString("uuid", "reasoning")),
                    index = p.optInt("summaryIndex", p.optInt("index", 0)),
                    text = p.optString("text", ""),
                    streaming = p.optBoolean("streaming", true),
                )
            "subagent_roster" ->
                CCSubagentRosterAgent.parseList(p.optJSONArray("agents"))
                    ?.let { CCFrame.SubagentRoster(it) }
                    ?: CCFrame.Unknown
            "codex_settings" -> CCFrame.CodexSettings(p.optString("settingsJson", "null"))
            "codex_goal" -> CCFrame.CodexGoal(p.optString("goalJson", "null"))
            "codex_question_replies" -> {
                val arr = p.optJSONArray("items")
                val items = if (arr == null) {
                    null
                } else {
                    (0 until arr.length()).mapNotNull { idx ->
                        val item = arr.optJSONObject(idx) ?: return@mapNotNull null
                        // listFromJson returning null drops the whole item. It is not treated as
                        // an item with no replies.
                        val replies = CodexQuestionReply.listFromJson(item.optJSONArray("questionReplies"))
                            ?: return@mapNotNull null
                        // Without this check optInt would default to 0, and an item with no index
                        // would patch the first entry.
                        if (!item.has("index")) return@mapNotNull null
                        CodexQuestionReplyPatch(index = item.optInt("index"), replies = replies)
                    }
                }
                // A missing "items" array and an empty one both produce an empty list, so callers
                // never see null.
                CCFrame.QuestionReplies(items ?: emptyList())
            }
            "codex_subagent_activity" -> CCFrame.CodexSubagentActivity(p.toString())
            "codex_delta", "codex_request", "codex_runtime", "codex_snapshot",
            "codex_observation_opened", "codex_observation_reset" ->
                CCFrame.CodexObserverEvent(kind, p)
            "codex_observation" -> CCFrame.CodexObservation(p)
            else -> CCFrame.Unknown
        }

    /**
     * Can throw through decodeQuestions when a question or option is not a JSON object.
     */
    @Throws(JSONException::class)
    private fun decodeControlRequest(p: JSONObject): CCFrame {
        // A missing or non-object "input" becomes an empty object, so inputJson is at least "{}".
        val input = p.optJSONObject("input") ?: JSONObject()
        // Questions are looked up at input.questions first, then under
        // input.codexControl.params.questions. If neither is an array, the list is empty.
        val qArr = input.optJSONArray("questions")
            ?: input.optJSONObject("codexControl")?.optJSONObject("params")?.optJSONArray("questions")
            ?: JSONArray()
        // Missing ids and tool names become "". routeEvidenceJson stays null unless routeEvidence
        // is an object.
        return CCFrame.ControlRequest(
            controlRequestId = p.optString("controlRequestId", ""),
            toolName = p.optString("toolName", ""),
            inputJson = input.toString(),
            questions = decodeQuestions(qArr),
            routeEvidenceJson = p.optJSONObject("routeEvidence")?.toString(),
        )
    }

    /**
     * getJSONObject throws JSONException if any question or option entry is not an object, so one
     * bad entry fails the whole decode. The question-replies path instead skips bad items.
     */
    @Throws(JSONException::class)
    private fun decodeQuestions(qArr: JSONArray): List<CCQuestion> =
        (0 until qArr.length()).map { i ->
            val q = qArr.getJSONObject(i)
            // A question without an options array gets an empty option list rather than failing.
            val optsArr = q.optJSONArray("options") ?: JSONArray()
            // isNull is true for both a missing key and a JSON null. Either way, header and id
            // come back as null instead of "null" or "".
            CCQuestion(
                question = q.optString("question", ""),
                header = if (q.isNull("header")) null else q.optString("header", null),
                multiSelect = q.optBoolean("multiSelect", false),
                options = (0 until optsArr.length()).map { j ->
                    val o2 = optsArr.getJSONObject(j)
                    // description and preview follow the same rule: missing or JSON null gives
                    // null, any other value is read as a string.
                    CCOption(
                        label = o2.optString("label", ""),
                        description = if (o2.isNull("description")) null else o2.optString("description", null),
                        preview = if (o2.isNull("preview")) null else o2.optString("preview", null),
                    )
                },
                id = if (q.isNull("id")) null else q.optString("id", null),
                isOther = q.optBoolean("isOther", false),
                isSecret = q.optBoolean("isSecret", false),
            )
        }
}
