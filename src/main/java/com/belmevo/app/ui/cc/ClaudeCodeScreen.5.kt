package com.belmevo.app.ui.cc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

// This file shows part 8 of 9 of one long Kotlin file. The other parts hold the rest of its members.
// This part holds the transcript pane, the entry view and the chat bubble.
// Members used here and declared in other parts:
//   @Composable fun Tagged(tag: String, detail: String, color: Color)
@Composable
private fun TranscriptPane(viewModel: ClaudeCodeViewModel) {
    val entries by viewModel.transcript.collectAsState()
    val loading by viewModel.transcriptLoading.collectAsState()
    // While loading, only the spinner is shown and the list is skipped. The pane recomposes once
    // the loading flag turns false.
    if (loading) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = QuanemexColors.accent)
        }
        return
    }
    LazyColumn(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(entries) { EntryView(it) }
    }
}

@Composable
private fun EntryView(e: CCEntry) {
    // Kinds not listed here fall through this statement and render nothing, so new transcript
    // kinds stay invisible until a branch is added.
    when (e.kind) {
        "user_text" -> {
            // A null text still draws an empty bubble rather than dropping the entry.
            val t = e.text ?: ""
            Bubble(t, true, QuanemexColors.accent.copy(alpha = 0.12f))
        }
        "assistant_text" -> {
            val t = e.text ?: ""
            Bubble(t, false, QuanemexColors.surface)
        }
        "tool_use" -> {
            // A missing tool name falls back to the generic label "tool".
            val n = e.name ?: "tool"
            Tagged("\u2699\ufe0e $n", e.inputJson ?: "", QuanemexColors.accent)
        }
        "tool_result" -> {
            // The mark reflects only isError. The body text is shown either way.
            val mark = if (e.isError) "\u2717 result" else "\u2713 result"
            Tagged(mark, e.text ?: "", QuanemexColors.textSecondary)
        }
        "system" -> {
            val s = e.subtype ?: "system"
            Text(
                s,
                Modifier.fillMaxWidth(),
                color = QuanemexColors.textTertiary,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
            )
        }
        "thinking" -> Tagged("\ud83d\udcad ${L10n.ccThinking}", e.text ?: "", QuanemexColors.textTertiary)
        "image" -> Tagged("\ud83d\uddbc", "[image]", QuanemexColors.textTertiary)
    }
}

@Composable
private fun Bubble(text: String, end: Boolean, bg: Color) {
    // User bubbles sit on the trailing side and assistant bubbles on the leading side.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (end) Arrangement.End else Arrangement.Start) {
        // Modifier order matters: clipping before background rounds the fill, and padding after
        // background keeps the text inset inside the coloured area.
        Text(
            text,
            color = QuanemexColors.textPrimary,
            fontSize = 14.sp,
            modifier =
                Modifier
                    .widthIn(max = 300.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(bg)
                    .padding(10.dp),
        )
    }
}
