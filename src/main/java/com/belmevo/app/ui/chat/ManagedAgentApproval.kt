/*
 * Holds one approval request as data: a title, detail lines, the choices offered and optional
 * scope text that defaults to empty.
 */
package com.belmevo.app.ui.chat

data class ManagedAgentApproval(
    val id: String,
    val title: String,
    val details: List<String>,
    val choices: List<Choice>,
    val scopeDetails: List<String> = emptyList(),
    val scopeExplanation: String? = null,
) {
    enum class Style { DENY, ONCE, SCOPED }
    /**
     * Each choice pairs its own id and title with one of the three styles.
     */
    data class Choice(val id: String, val title: String, val style: Style)
}
