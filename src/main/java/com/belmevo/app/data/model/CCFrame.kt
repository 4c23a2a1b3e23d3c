/*
 * Defines every kind of decoded frame as one sealed interface, so that a `when` over a CCFrame can
 * be checked as exhaustive. Variants with no payload are data objects, which means each has a
 * single instance and compares equal only to itself. The other variants are data classes, so they
 * get value equality, copy and toString. Many variants keep nested payloads as raw JSON strings
 * (inputJson, itemsJson, changesJson, paramsJson) and leave them unparsed here.
 */
package com.belmevo.app.data.model

import org.json.JSONObject

/**
 * One decoded frame.
 */
sealed interface CCFrame {
    data object WatchFailed : CCFrame
    /**
     * periodic defaults to false, so code that builds this frame without it gets a non-periodic
     * result.
     */
    data class WatchOk(val entryCount: Int, val periodic: Boolean = false) : CCFrame
    data class SystemInit(val model: String?, val cwd: String?, val sessionId: String?) : CCFrame

    /**
     * The start position and the total travel next to the entries list, but the class itself never
     * checks that they agree with the list's size.
     */
    data class TranscriptAppend(
        val startIndex: Int,
        val entries: List<CCEntry>,
        val total: Int,
    ) : CCFrame

    data object TranscriptReset : CCFrame
    data class TranscriptHint(val reason: String?, val startIndex: Int?) : CCFrame

    // Streaming chat
    data object StreamOpen : CCFrame
    data class UserText(val uuid: String?, val text: String, val timestamp: String?) : CCFrame
    data class Assistant(val uuid: String?, val index: Int, val text: String) : CCFrame
    /**
     * Only index and text are required. replace defaults to false, and streaming is a nullable
     * Boolean, so it has three states: true, false, and null when the value is absent.
     */
    data class StreamTextDelta(
        val index: Int,
        val text: String,
        val itemId: String? = null,
        val turnId: String? = null,
        val replace: Boolean = false,
        val streaming: Boolean? = null,
    ) : CCFrame
    data class StreamThinkingDelta(val index: Int, val text: String) : CCFrame
    data class ModelInfo(
        val model: String,
        val effort: String?,
        val serviceTier: String?,
    ) : CCFrame
    /**
     * inputJson stays a string here, so anything that reads the tool input must parse it.
     */
    data class ToolUse(val id: String, val name: String, val inputJson: String) : CCFrame
    data class ToolProgress(val toolUseId: String, val toolName: String, val elapsedSeconds: Double) : CCFrame
    data class ToolResult(val toolUseId: String, val content: String, val isError: Boolean) : CCFrame
    data class Usage(val outputTokens: Int) : CCFrame
    data class Status(val state: String) : CCFrame
    data class AccountStatus(val state: String, val reason: String?) : CCFrame
    /**
     * Only phase and active are required. summary and count are nullable but have no defaults, so
     * they must always be passed, while the other seven fields default to null.
     */
    data class ActivityStatus(
        val phase: String,
        val active: Boolean,
        val summary: String?,
        val count: Int?,
        val startedAt: String? = null,
        val stepCurrent: Int? = null,
        val stepTotal: Int? = null,
        val filesChanged: Int? = null,
        val added: Int? = null,
        val removed: Int? = null,
        val actionSummary: String? = null,
    ) : CCFrame
    data class AuthExpired(
        val engine: String,
        val message: String?,
        val delivery: String? = null,
        val reason: String? = null,
    ) : CCFrame
    /**
     * routeEvidenceJson defaults to null, so a request can be built from the id, tool, input and
     * questions alone.
     */
    data class ControlRequest(
        val controlRequestId: String,
        val toolName: String,
        val inputJson: String,
        val questions: List<CCQuestion>,
        val routeEvidenceJson: String? = null,
    ) : CCFrame
    data class ControlCancel(val controlRequestId: String) : CCFrame
    data class ResultError(val errors: String, val requestId: String? = null) : CCFrame
    data class AskUserRequest(val requestId: String, val questions: List<CCQuestion>) : CCFrame
    data class AskUserResolved(val requestId: String) : CCFrame
    data class SendReceipt(val requestId: String?, val ok: Boolean?, val error: String?) : CCFrame
    data class SessionStatus(val state: String?, val live: Boolean?) : CCFrame
    data object SessionsChanged : CCFrame
    data class DeliveryOutcome(val requestId: String?, val status: String?) : CCFrame
    data class BridgePending(val engine: String) : CCFrame
    data object BridgeOffline : CCFrame
    data object BridgeOnline : CCFrame
    data class DesktopStatus(val alive: Boolean) : CCFrame
    data class CodexGoal(val json: String) : CCFrame
    data class CodexInterruptReceipt(val payload: String) : CCFrame
    data class CodexControlReceipt(val payloadJson: String) : CCFrame
    data class CodexSettings(val json: String) : CCFrame
    /**
     * Unlike the variants that hold JSON as a String, this one and CodexObserverEvent hold a
     * mutable JSONObject. Their equality and hashing therefore follow JSONObject's own equals and
     * hashCode, and they can change if that object is mutated.
     */
    data class CodexObservation(val json: JSONObject) : CCFrame
    data class CodexObserverEvent(val kind: String, val json: JSONObject) : CCFrame
    data class QueueStatus(val itemsJson: String, val activeTurnId: String?, val canSteer: Boolean) : CCFrame
    data class CodexSubagentActivity(val payload: String) : CCFrame
    data class SubagentRoster(val agents: List<CCSubagentRosterAgent>) : CCFrame
    /**
     * A summary is keyed by both id and summaryIndex, and streaming tells whether the text is
     * still being extended.
     */
    data class ReasoningSummary(val id: String, val summaryIndex: Int, val text: String, val streaming: Boolean) : CCFrame
    data class FileChange(val id: String, val changesJson: String, val status: String?) : CCFrame
    data class QuestionReplies(val items: List<CodexQuestionReplyPatch>) : CCFrame
    data class DeviceToolCall(val callId: String, val tool: String, val paramsJson: String) : CCFrame
    /**
     * This data object carries no payload, so nothing from the frame it stands for is kept.
     */
    data object Unknown : CCFrame

    // Bridge terminal channel.
    /** Whether a turn is running on the terminal. */
    data class TermTurn(val running: Boolean) : CCFrame
    /** A prompt menu opened on the terminal. */
    data class TermPrompt(
        val termId: String,
        val promptId: String,
        val kind: String,
        val title: String,
        val detail: String?,
        val options: List<CCTermOption>,
        val multiSelect: Boolean,
    ) : CCFrame
    /** A terminal prompt that is no longer open. */
    data class TermPromptGone(val termId: String, val promptId: String) : CCFrame
    /** Live TUI progress status (verb / tip / error / timings). */
    data class TuiStatus(
        val verb: String?,
        val tip: String?,
        val error: String?,
        val elapsedSeconds: Int?,
        val outputTokens: Int?,
    ) : CCFrame
}
