package com.belmevo.app.data.model

/**
 * Pending question request, with the answers already sent and the user's
 * draft selections and free-text entries per question.
 */
data class CCAskRequest(
    val requestId: String,
    val questions: List<CCQuestion>,
    val runner: Boolean = false,
    val submitting: Boolean = false,
    val awaitingConfirmation: Boolean = false,
    val attemptId: String? = null,
    val sentAnswers: Map<String, List<String>>? = null,
    val draftSelections: Map<String, List<String>> = emptyMap(),
    val draftOther: Map<String, String> = emptyMap(),
    val termId: String? = null,
)
