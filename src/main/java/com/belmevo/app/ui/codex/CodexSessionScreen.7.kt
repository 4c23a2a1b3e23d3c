package com.belmevo.app.ui.codex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.util.L10n
import org.json.JSONObject

@Composable
private fun codexSessionRequestPanel(
    controlState: State<CodexControlState>,
    model: CodexSessionViewModel,
    observationState: State<CodexObservationLifecycle>,
    draftsState: State<Map<String, CodexQuestionDraft>>,
    termPromptState: State<CCFrame.TermPrompt?>,
    askState: State<CCAskRequest?>,
) {
    Column(
        // 限高滚动。
        modifier = Modifier
            .heightIn(max = 320.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        controlState.value.requests.forEach { req ->
            key(req.controlRequestId) {
                // Each request keeps its remembered state under its controlRequestId, so
                // reordering the list does not move parsed JSON or callbacks between requests.
                val submitting = controlState.value.submittingIds.contains(req.controlRequestId)
                val rawInput = req.inputJson
                // Parsed once per distinct inputJson string. A malformed string makes the
                // JSONObject constructor throw JSONException here.
                val params = remember(rawInput) { JSONObject(rawInput) }
                val codexControl = params.optJSONObject("codexControl")
                // Falls back to an empty object so optString yields "" and the form branch cannot
                // match when params are absent.
                val codexParams = codexControl?.optJSONObject("params") ?: JSONObject()
                when {
                    // The MCP form check comes before the empty-questions check, so a form
                    // elicitation always gets the form row, even when it carries no questions.
                    codexControl?.optString("method") == "mcpServer/elicitation/request"
                        && codexParams.optString("mode") == "form" -> {
                        val onMcpSubmit = remember(model, req) {
                            { answers: Map<String, String> ->
                                model.answerMcpForm(req.controlRequestId, answers)
                            }
                        }
                        // Cancelling the form is sent as a denied permission, not as an empty form
                        // answer.
                        val onMcpCancel = remember(model, req) {
                            { model.answerPermission(req.controlRequestId, false) }
                        }
                        CodexMcpFormRow(
                            params = codexParams,
                            submitting = submitting,
                            onSubmit = onMcpSubmit,
                            onCancel = onMcpCancel,
                        )
                    }

                    // A request without questions is a plain approve/deny prompt.
                    req.questions.isEmpty() -> {
                        val onApprove = remember(model, req) {
                            { message: String ->
                                model.answerPermission(req.controlRequestId, true, message)
                            }
                        }
                        val onDeny = remember(model, req) {
                            { model.denyPermission(req) }
                        }
                        CodexPermissionRow(
                            request = req,
                            submitting = submitting,
                            onApprove = onApprove,
                            onDeny = onDeny,
                        )
                    }

                    else -> {
                        val messageQuestion = req.isCodexMessageQuestion()
                        val onAnswers = remember(model, req) {
                            { answers: Map<String, String> ->
                                model.answerCodexQuestions(req, answers)
                            }
                        }
                        // Only message questions get a skip action. Other question requests pass
                        // null.
                        val onMsgDismiss = if (messageQuestion) {
                            remember(model, req) { { model.dismissMessageQuestion(req) } }
                        } else {
                            null
                        }
                        // Free-form answers apply only to item/tool/requestUserInput.
                        CodexQuestionRow(
                            questions = req.questions,
                            onSubmit = onAnswers,
                            onDismiss = onMsgDismiss,
                            dismissLabel = L10n.codexQuestionSkip,
                            freeForm = codexControl?.optString("method") == "item/tool/requestUserInput",
                            enabled = canAnswerCodexQuestion(req, observationState.value),
                            draft = draftsState.value[req.controlRequestId],
                            onDraftChange = remember(model, req) {
                                { draft -> model.updateQuestionDraft(req, draft) }
                            },
                            submitting = submitting,
                        )
                    }
                }
            }
        }
    }
    // 终端菜单提示。
    termPromptState.value?.let { prompt ->
        val onTermSelect = remember(model) {
            { key: Int -> model.answerTermPrompt(key) }
        }
        CodexTermPromptRow(
            prompt = prompt,
            onSelect = onTermSelect,
        )
    }
    // 移动端 Ask Mode 问题卡，复用同一个问题卡组件。
    askState.value?.let { ask ->
        key(ask.requestId) {
            // Keyed only on model, but the enclosing key(ask.requestId) rebuilds these callbacks
            // whenever a new ask request arrives.
            val onAskAnswers = remember(model) {
                { answers: Map<String, String> ->
                    model.answerAskQuestions(answers)
                }
            }
            val onAskDismiss = remember(model) {
                { model.dismissAskRequest() }
            }
            CodexQuestionRow(
                questions = ask.questions,
                onSubmit = onAskAnswers,
                onDismiss = onAskDismiss,
            )
        }
    }
}
