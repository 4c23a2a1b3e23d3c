/*
 * Renders a card that asks one or more questions and collects the answers. Option labels picked
 * for each question are kept in one state map, and free text is kept in a second map. Clicks go
 * through toggle and typing goes straight into the text map; both then call persistDraft, which
 * copies the two maps into the caller's draft through onDraftChange. Both maps are filled from the
 * draft only when the questions list changes. On submit, the two maps are merged into one list of
 * answers per question.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCOption
import com.belmevo.app.data.model.CCQuestion
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.util.L10n

/**
 * Marker value stored in a question's selection set to mean "other" is chosen. It is never sent as
 * an answer: on submit it is replaced by that question's trimmed free text.
 */
private const val OtherAnswer = "__codex_other__"

/** Card in the mono TUI style that collects answers to the given questions. */
@Composable
fun CodexQuestionRow(
    questions: List<CCQuestion>,
    onSubmit: (Map<String, List<String>>) -> Unit,
    onDismiss: (() -> Unit)? = null,
    dismissLabel: String = L10n.codexAskDismiss,
    answerByProtocolId: Boolean = false,
    available: Boolean = true,
    draft: CodexQuestionDraft? = null,
    onDraftChange: (CodexQuestionDraft) -> Unit = {},
    submitting: Boolean = false
) {
    // Keyed on questions only, so a new draft passed in later does not reset the selections. A
    // question with no options gets the marker straight away, so its text field shows without a
    // click. The marker is also restored when the draft holds non-blank free text for that key.
    val answers = remember(questions) {
        mutableStateMapOf<String, Set<String>>().apply {
            questions.forEach { question ->
                val key = question.codexAnswerKey
                val initial = draft?.selections?.get(key).orEmpty().toSet()
                val next = if (question.options.isEmpty()) initial + OtherAnswer
                else if (!draft?.freeform?.get(key).isNullOrBlank()) initial + OtherAnswer else initial
                put(key, next)
            }
        }
    }
    val freeforms = remember(questions) { mutableStateMapOf<String, String>().apply { putAll(draft?.freeform.orEmpty()) } }
    // A draft marked unconfirmed locks the options, the text field and dismiss, even while
    // available.
    val interactive = available && !submitting && draft?.unconfirmed != true
    // Each question needs at least one selection, and if the marker is among them, non-blank text.
    // For example, a question with no options starts as {marker} with empty text, so it only
    // counts as answered once text is typed. An empty questions list counts as answered.
    val answered = questions.all { question ->
        val key = question.codexAnswerKey
        val set = answers[key].orEmpty(); set.isNotEmpty() && (OtherAnswer !in set || freeforms[key].orEmpty().isNotBlank())
    }
    val shape = RoundedCornerShape(6.dp)
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).clip(shape).background(CodexTUITheme.rowBg).border(1.dp, CodexTUITheme.accent.copy(alpha = 0.35f), shape).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(L10n.codexAskTitle, color = CodexTUITheme.accent, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
        questions.forEach { question ->
            val key = question.codexAnswerKey
            val selected = answers[key].orEmpty()
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            question.header?.takeIf { it.isNotBlank() }?.let { Text(if (question.multiSelect) "$it · ${L10n.codexSelectMultiple}" else it, color = CodexTUITheme.dim, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace) }
            Text(question.question, color = CodexTUITheme.fg, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            question.options.forEach { option ->
                CodexQuestionOption(option.label, option.description, option.label in selected, interactive, question.multiSelect) {
                    toggle(answers, draft, onDraftChange, freeforms, question, option.label)
                }
            }
            // When there are no options, the extra "other" row is not drawn. The marker is already
            // preselected there, so only the text field appears.
            val allowsOther = question.options.isEmpty() || question.allowsOther
            val selectedOther = OtherAnswer in selected
            if (allowsOther && question.options.isNotEmpty()) {
                CodexQuestionOption(L10n.codexAskOther, null, selectedOther, interactive, question.multiSelect) {
                    toggle(answers, draft, onDraftChange, freeforms, question, OtherAnswer)
                }
            }
            // Each keystroke is saved to the draft right away. Secret questions mask their text.
            if (allowsOther && selectedOther) BasicTextField(
                value = freeforms[key].orEmpty(), onValueChange = { freeforms[key] = it; persistDraft(draft, onDraftChange, answers, freeforms) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 36.dp).clip(shape).background(CodexTUITheme.bg).border(0.5.dp, CodexTUITheme.cardBorder, shape).padding(horizontal = 10.dp, vertical = 9.dp),
                enabled = interactive, textStyle = TextStyle(color = CodexTUITheme.fg, fontSize = 12.5.sp, fontFamily = FontFamily.Monospace),
                visualTransformation = if (question.isSecret) PasswordVisualTransformation() else VisualTransformation.None, singleLine = true,
                decorationBox = { innerTextField -> Box(contentAlignment = Alignment.TopStart) { if (freeforms[key].isNullOrEmpty()) Text(L10n.codexAskOtherPlaceholder, color = CodexTUITheme.dim, fontSize = 12.5.sp, fontFamily = FontFamily.Monospace); innerTextField() } },
            )
        }
        }
        if (draft?.unconfirmed == true) Text(L10n.codexResponseUnconfirmed, color = CodexTUITheme.dim, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Answers follow the order of the options, not the order of clicks, and the free text
            // goes last. For example, options A, B, C with {C, marker, A} selected and text " x "
            // give ["A", "C", "x"]. The map key is the protocol key or the question text. If two
            // questions share a key, the later one overwrites the earlier one in associate.
            Button({ onSubmit(questions.associate { question ->
                val selected = answers[question.codexAnswerKey].orEmpty(); val answers = question.options.filter { it.label in selected }.map { it.label } + (if (OtherAnswer in selected) listOf(freeforms[question.codexAnswerKey].orEmpty().trim()) else emptyList())
                (if (answerByProtocolId) question.codexAnswerKey else question.question) to answers
            }) }, modifier = Modifier.weight(1f).defaultMinSize(minHeight = 36.dp), enabled = available && (answered || draft?.unconfirmed == true) && !submitting, shape = shape,
                colors = ButtonDefaults.buttonColors(containerColor = CodexTUITheme.accent, contentColor = CodexTUITheme.bg, disabledContainerColor = CodexTUITheme.accent.copy(alpha = .45f), disabledContentColor = CodexTUITheme.bg),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 9.dp)
            ) { Text(if (submitting) L10n.codexAskSending else if (draft?.unconfirmed == true) L10n.codexCheckResponse else L10n.codexAskSend, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace) }
            // Uses the same interactive flag as the options, so it is disabled while sending,
            // unconfirmed or unavailable.
            if (onDismiss != null) TextButton(onDismiss, enabled = interactive, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 9.dp), colors = ButtonDefaults.textButtonColors(contentColor = CodexTUITheme.dim)) { Text(dismissLabel, fontSize = 12.5.sp, fontFamily = FontFamily.Monospace) }
        }
    }
}

/**
 * Does nothing when draft is null, so with no draft, selections live only in this composition.
 * Free text is kept only for questions whose selection still holds the marker. Text from an
 * "other" that was unchecked stays in the local map but is dropped from the draft.
 */
private fun persistDraft(draft: CodexQuestionDraft?, onDraftChange: (CodexQuestionDraft) -> Unit, answers: SnapshotStateMap<String, Set<String>>, freeforms: SnapshotStateMap<String, String>) {
    draft?.let { onDraftChange(it.copy(selections = answers.mapValues { (_, values) -> values.toList() }, freeform = freeforms.filterKeys { key -> OtherAnswer in answers[key].orEmpty() })) }
}

/**
 * Clicking an item that is already selected removes it, even in single-select mode, so a radio
 * choice can be cleared. For example, single-select {A}: clicking B gives {B}, and clicking B
 * again gives {}. In single-select, picking "other" replaces any option chosen before it.
 */
private fun toggle(answers: SnapshotStateMap<String, Set<String>>, draft: CodexQuestionDraft?, onDraftChange: (CodexQuestionDraft) -> Unit, freeforms: SnapshotStateMap<String, String>, question: CCQuestion, label: String) {
    val selected = answers[question.codexAnswerKey].orEmpty()
    answers[question.codexAnswerKey] = when {
        label in selected -> selected - label
        question.multiSelect -> selected + label
        else -> setOf(label)
    }
    persistDraft(draft, onDraftChange, answers, freeforms)
}

/**
 * One option row. selectable exposes a checkbox or radio-button role and the selected state to
 * accessibility services.
 */
@Composable
private fun CodexQuestionOption(label: String, description: String?, selected: Boolean, enabled: Boolean, multiple: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(6.dp)
    // Both the icon and the label use this tint, so a selected row reads as accent-coloured.
    val tint = if (selected) CodexTUITheme.accent else CodexTUITheme.fg
    Row(
        Modifier.fillMaxWidth().clip(shape).background(CodexTUITheme.bg).border(0.5.dp, if (selected) CodexTUITheme.accent else CodexTUITheme.cardBorder, shape)
            .selectable(selected = selected, enabled = enabled, role = if (multiple) Role.Checkbox else Role.RadioButton, onClick = onClick).padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has a null content description because the selectable row already reports the
        // selected state.
        Icon(if (selected) LucideIcons.circleCheck else LucideIcons.circle, null, Modifier.size(16.dp), tint = tint)
        Column(verticalArrangement = Arrangement.Top) {
            Text(label, color = tint, fontSize = 12.5.sp, fontFamily = FontFamily.Monospace)
            description?.takeIf { it.isNotBlank() }?.let { Text(it, color = CodexTUITheme.dim, fontSize = 11.sp, fontFamily = FontFamily.Monospace) }
        }
    }
}
