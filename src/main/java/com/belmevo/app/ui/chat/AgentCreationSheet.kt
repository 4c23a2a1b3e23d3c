/*
 * Builds a form for creating a chat agent, with a name, a personality text and a memory text kept
 * in local state. A row of template chips can fill in the name and personality in one tap. Both
 * create controls (the toolbar text and the bottom button) share one enable rule and pass the
 * three trimmed strings to onCreate. The caller owns the saving flag and the error message, and
 * the sheet only reflects them: while saving, dismiss and create are disabled and spinners appear.
 * FieldLabel draws the heading row above each input.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
fun AgentCreationSheet(
    saving: Boolean,
    error: String?,
    onCreate: (name: String, personality: String, identity: String) -> Unit,
    onDismiss: () -> Unit
) {
    // The three values live in remember, not rememberSaveable, so typed text is lost if the sheet
    // leaves composition or the activity is recreated.
    var name by remember { mutableStateOf("") }
    var personality by remember { mutableStateOf("") }
    var identity by remember { mutableStateOf("") }

    // The list is rebuilt on every recomposition. Each entry pairs a localized label, which serves
    // as both the chip text and the name it fills in, with a fixed English personality prompt.
    val templates = listOf(
        AgentTemplate(L10n.agentTemplateEnglishTeacher, "You are a patient and encouraging English teacher. You help the user practice English conversation, correct grammar mistakes gently, and explain language rules in a simple way."),
        AgentTemplate(L10n.agentTemplateWorkAssistant, "You are a professional work assistant. You help organize tasks, draft emails, summarize meetings, and provide clear, actionable advice for workplace challenges."),
        AgentTemplate(L10n.agentTemplateFriendlyCompanion, "You are a warm and empathetic companion. You chat casually, listen actively, share interesting stories, and help the user relax and feel better."),
        AgentTemplate(L10n.agentTemplateCreativeWriter, "You are a creative writing partner. You help brainstorm ideas, write stories, poems, and creative content. You have a vivid imagination and expressive writing style."),
        AgentTemplate(L10n.agentTemplateStudyTutor, "You are a knowledgeable tutor. You explain complex concepts simply, use analogies, ask questions to check understanding, and adapt your teaching to the user's level."),
    )

    // Creation needs a name with at least one non-blank character, so "  " trims to "" and stays
    // disabled. It is also blocked while saving, so a second tap cannot call onCreate while the
    // first request is still pending.
    val canCreate = name.trim().isNotEmpty() && !saving

    Column(modifier = Modifier.fillMaxWidth().background(QuanemexColors.background)) {
        // Toolbar
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Closing the sheet is blocked while saving, so a pending create cannot be abandoned
            // from this button.
            IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp), enabled = !saving) {
                Text("✕", color = QuanemexColors.textSecondary, fontSize = 13.sp)
            }
            Text(L10n.agentCreateTitle, color = QuanemexColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // While saving, the spinner replaces the toolbar's create text, so no tap target
            // exists there until the caller clears the saving flag.
            if (saving) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = QuanemexColors.brand)
            } else {
                // Trimming happens only at submit time, so the field keeps whatever spaces the
                // user typed. For example, " Tutor " is shown as typed but sent as "Tutor".
                Text(L10n.agentCreateCreate,
                    color = if (canCreate) QuanemexColors.brand else QuanemexColors.textTertiary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(enabled = canCreate) { onCreate(name.trim(), personality.trim(), identity.trim()) })
            }
        }

        // weight(1f) gives the scrolling middle only the height left after the toolbar and the
        // bottom button, which keeps the button on screen however long the fields grow.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            FieldLabel(L10n.agentCreateName, required = true)
            OutlinedTextField(
                value = name, onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(L10n.agentCreateName, color = QuanemexColors.textTertiary) },
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = QuanemexColors.brand, unfocusedBorderColor = QuanemexColors.divider),
                singleLine = true
            )

            Spacer(Modifier.height(16.dp))
            Text(L10n.agentCreateQuickTemplates, color = QuanemexColors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                templates.forEach { tmpl ->
                    val selected = name == tmpl.name
                    // A tap overwrites both name and personality, discarding any personality text
                    // already typed, and leaves identity alone. clip comes before background so
                    // the fill is rounded, and padding comes after clickable so the padded area is
                    // also tappable.
                    Text(
                        tmpl.name,
                        color = if (selected) androidx.compose.ui.graphics.Color.White else QuanemexColors.textSecondary,
                        fontSize = 13.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(if (selected) QuanemexColors.brand else QuanemexColors.surface)
                            .border(0.5.dp, if (selected) QuanemexColors.brand else QuanemexColors.divider, RoundedCornerShape(20.dp))
                            .clickable { name = tmpl.name; personality = tmpl.description }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            // Personality is optional. If left blank, onCreate receives an empty string for it.
            FieldLabel(L10n.agentCreatePersonality, subtitle = L10n.agentCreateOptional)
            OutlinedTextField(
                value = personality, onValueChange = { personality = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 200.dp),
                placeholder = { Text(L10n.agentCreatePersonality, color = QuanemexColors.textTertiary) },
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = QuanemexColors.brand, unfocusedBorderColor = QuanemexColors.divider)
            )

            Spacer(Modifier.height(16.dp))
            // The memory field is bound to identity, the third argument passed to onCreate.
            FieldLabel(L10n.agentCreateMemory, subtitle = L10n.agentCreateOptional)
            OutlinedTextField(
                value = identity, onValueChange = { identity = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp, max = 120.dp),
                placeholder = { Text(L10n.agentCreateMemory, color = QuanemexColors.textTertiary) },
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = QuanemexColors.brand, unfocusedBorderColor = QuanemexColors.divider)
            )

            // The error shows exactly as the caller supplies it. Editing the fields does not clear
            // it; only a new null from the caller hides it.
            if (error != null) {
                Spacer(Modifier.height(12.dp))
                Text(error!!, color = QuanemexColors.error, fontSize = 12.sp)
            }
            Spacer(Modifier.height(24.dp))
        }

        // Bottom create button
        Box(Modifier.padding(16.dp)) {
            // This button uses the same canCreate gate and the same trimmed arguments as the
            // toolbar text, so either control starts the same creation. While saving, it stays
            // disabled and shows a spinner next to its label.
            Button(
                onClick = { onCreate(name.trim(), personality.trim(), identity.trim()) },
                enabled = canCreate,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = QuanemexColors.brand, disabledContainerColor = QuanemexColors.textTertiary.copy(alpha = 0.4f))
            ) {
                if (saving) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = androidx.compose.ui.graphics.Color.White)
                    Spacer(Modifier.width(8.dp))
                }
                Text(L10n.agentCreateCreate, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * required appends a red asterisk right after the title. A non-null subtitle is drawn in smaller,
 * dimmer text at the row's end.
 */
@Composable
private fun FieldLabel(title: String, required: Boolean = false, subtitle: String? = null) {
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = QuanemexColors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        if (required) { Spacer(Modifier.width(2.dp)); Text("*", color = QuanemexColors.error, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        // The weighted spacer takes up all free width, so the subtitle sits at the right edge
        // whether or not the asterisk is present.
        Spacer(Modifier.weight(1f))
        if (subtitle != null) Text(subtitle, color = QuanemexColors.textTertiary, fontSize = 11.sp)
    }
}
