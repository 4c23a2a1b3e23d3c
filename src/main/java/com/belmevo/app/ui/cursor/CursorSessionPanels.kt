/*
 * Renders the session's plan checklist, its running tasks and a card for answering a pending
 * control request, all in Compose. Only the control card holds state: it remembers one chosen
 * option per question, keyed to the request, and turns each button press into a JSONObject passed
 * to onSubmit. The caller sends that object and sets confirming while it waits. The plan and task
 * panels share panelModifier for their rounded surface, and the plan panel and control card use
 * PanelLabel for an icon-and-title header.
 */
package com.belmevo.app.ui.cursor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun CursorPlanPanel(todos: List<CursorTodo>) {
    Column(
        modifier = panelModifier(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        PanelLabel(if (L10n.isZh) "计划" else "Plan", LucideIcons.listChecks, 14)
        // Only a status of exactly "completed" counts as done and is dimmed to tertiary colour.
        // Any other value, including an unknown one, shows as an open circle in primary colour. An
        // empty list shows the header alone.
        todos.forEach { todo ->
            val done = todo.status == "completed"
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(if (done) LucideIcons.circleCheck else LucideIcons.circle, null,
                    modifier = Modifier.size(16.dp),
                    tint = if (done) QuanemexColors.textTertiary else QuanemexColors.textPrimary)
                Text(todo.title, color = if (done) QuanemexColors.textTertiary else QuanemexColors.textPrimary, fontSize = 13.sp)
            }
        }
    }
}

@Composable
fun CursorTaskPanel(tasks: List<CursorTask>) {
    Column(
        modifier = panelModifier(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Every task gets an indeterminate spinner whatever its status string is. The status
        // itself appears as raw monospace text at the far right, because the title column takes
        // weight 1f and pushes it to the edge.
        tasks.forEach { task ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(14.dp), color = QuanemexColors.textSecondary, strokeWidth = 1.6.dp)
                Column(Modifier.weight(1f)) {
                    Text(task.title, color = QuanemexColors.textPrimary, fontSize = 13.sp)
                    // A null detail leaves only the title line, so rows can differ in height.
                    task.detail?.let { Text(it, color = QuanemexColors.textPrimary, fontSize = 11.sp) }
                }
                Text(task.status, color = QuanemexColors.textPrimary, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            }
        }
    }
}

@Composable
fun CursorControlCard(
    request: CursorControlRequest,
    confirming: Boolean,
    onSubmit: (JSONObject) -> Unit
) {
    // Selected option id per question id, reset whenever the request changes
    var selected by remember(request) { mutableStateOf(emptyMap<String, String>()) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
            .background(QuanemexColors.textTertiary.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
            .border(1.dp, QuanemexColors.textTertiary.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The header icon follows the kind. Any kind other than "permission" or "question", such
        // as "plan", falls to the clipboard icon.
        PanelLabel(request.title, when (request.kind) {
            "permission" -> LucideIcons.hand
            "question" -> LucideIcons.messagesSquare
            else -> LucideIcons.clipboardList
        }, 15)
        request.detail?.let { Text(it, color = QuanemexColors.textPrimary, fontSize = 13.sp) }
        when {
            // The branches are tested in order, so while confirming is true the card shows only
            // the spinner and no buttons, whatever the kind.
            confirming -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(14.dp), color = QuanemexColors.textSecondary, strokeWidth = 1.6.dp)
                Text(L10n.cursorConfirming, color = QuanemexColors.textSecondary, fontSize = 13.sp)
            }
            // Each option becomes its own button that submits at once as {"optionId": id}. This
            // branch has no deny button, and an empty options list shows no buttons at all.
            request.kind == "permission" -> request.options.forEach { option ->
                OutlinedButton(onClick = { onSubmit(JSONObject().put("optionId", option.id)) }) { Text(option.label) }
            }
            // A question request with an empty questions list skips this branch and gets the
            // generic deny and approve buttons below.
            request.kind == "question" && request.questions.isNotEmpty() -> {
                request.questions.forEach { question ->
                    Text(question.label, color = QuanemexColors.textPrimary, fontSize = 13.sp)
                    question.options.forEach { option ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { selected = selected + (question.id to option.id) }.padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(if (selected[question.id] == option.id) LucideIcons.circleCheck else LucideIcons.circle,
                                null, Modifier.size(18.dp), tint = QuanemexColors.textPrimary)
                            Text(option.label, color = QuanemexColors.textPrimary)
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { onSubmit(JSONObject().put("decision", "denied")) }) { Text(L10n.cursorDeny) }
                    // Each answer is wrapped in a one-element array. For example, selected {q1: a}
                    // is sent as {"decision":"approved","answers":{"q1":["a"]}}. Unanswered
                    // questions are left out, and submitting with nothing selected sends an empty
                    // answers object.
                    Button(onClick = {
                        val answers = JSONObject()
                        selected.forEach { (id, value) -> answers.put(id, JSONArray().put(value)) }
                        onSubmit(JSONObject().put("decision", "approved").put("answers", answers))
                    }) {
                        Text(L10n.cursorSubmitAnswers)
                    }
                }
            }
            else -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Deny sends "denied" only for the plan kind and "abort" for every other kind that
                // reaches this branch, including a question request with no questions.
                TextButton(onClick = { onSubmit(JSONObject().put("decision", if (request.kind == "plan") "denied" else "abort")) }) {
                    Text(L10n.cursorDeny)
                }
                Button(onClick = { onSubmit(JSONObject().put("decision", "approved")) }) {
                    Text(L10n.cursorApproveOnce)
                }
            }
        }
        // This is fixed text. Nothing here counts down or hides the card when the time passes.
        Text(
            if (L10n.isZh) "请求将在 10 分钟后失效" else "Request expires after 10 minutes",
            color = QuanemexColors.textTertiary, fontSize = 10.sp
        )
    }
}

/**
 * The first padding sits outside the background and spaces stacked panels apart. The second sits
 * inside it and insets the content, so swapping their order would change the layout.
 */
private fun panelModifier(): Modifier =
    Modifier.fillMaxWidth().padding(vertical = 6.dp)
        .background(QuanemexColors.surface, RoundedCornerShape(16.dp))
        .padding(14.dp)

@Composable
private fun PanelLabel(title: String, icon: ImageVector, size: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon is 3dp larger than the text size. For example, size 14 gives a 17dp icon next
        // to 14sp text.
        Icon(icon, null, Modifier.size(size.dp + 3.dp), tint = QuanemexColors.textPrimary)
        Text(title, color = QuanemexColors.textPrimary, fontSize = size.sp, fontWeight = FontWeight.Medium)
    }
}
