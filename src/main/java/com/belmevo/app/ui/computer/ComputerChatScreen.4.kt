package com.belmevo.app.ui.computer

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.activity.AgentActivityPresentation
import com.belmevo.app.ui.chat.MarkdownContent
import com.belmevo.app.ui.chat.OutgoingMessageText
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.ui.chat.quanemexUserBubbleFill
import com.belmevo.app.ui.chat.quanemexUserBubbleShape
import com.belmevo.app.ui.chat.parseMarkdown
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

private fun isPaperExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setPaperExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun paperImageState(state: MutableState<String?>): String? = state.value

fun onPaperImageClick(image: ComputerPaperImage, state: MutableState<String?>) {
    setPaperImageState(state, image.url)
}

/**
 * A null value means no paper image is selected.
 */
fun clearPaperImage(state: MutableState<String?>) {
    setPaperImageState(state, null)
}

@Composable
private fun ErrorPaperText(text: String) {
    ReadingText(
        text,
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.error.copy(alpha = 0.08f))
            .padding(horizontal = 14.dp, vertical = 11.dp),
        QuanemexColors.error,
        16.sp,
        lineHeight = 23.sp,
    )
}

@Composable
private fun UserPaperBubble(text: String, message: ComputerChatMessage) {
    val annotated = parseMarkdown(text)
    OutgoingMessageText(
        text = annotated,
        sentAt = message.sentAt,
        isConfirmed = !message.id.startsWith("local-"),
        textColor = Color(0xFF1F2329),
        modifier = Modifier
            .widthIn(max = 300.dp)
            .clip(quanemexUserBubbleShape)
            .background(quanemexUserBubbleFill)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 22.sp,
    )
}

/**
 * This reads and then writes the same state, so two quick calls return it to its starting value.
 */
fun toggleExpanded(state: MutableState<Boolean>) {
    setPaperExpanded(state, !isPaperExpanded(state))
}

fun androidx.compose.ui.semantics.SemanticsPropertyReceiver.setExpandedStateDescription(
    state: MutableState<Boolean>,
) {
    // This reads the current value each time semantics are rebuilt, so it stays in step with
    // toggleExpanded.
    stateDescription = if (isPaperExpanded(state)) L10n.computerExpanded else L10n.computerCollapsed
}

@Composable
private fun AnimatedVisibilityScope.ToolDetailsColumn(
    tool: AgentActivityPresentation.Tool,
) {
    Column {
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 12.dp),
            color = QuanemexColors.divider,
        )
        // This lets the user select and copy parts of the monospace tool detail.
        SelectionContainer {
            ToolDetailText(tool)
        }
    }
}

@Composable
fun ToolDetailText(tool: AgentActivityPresentation.Tool) {
    ReadingText(
        text = tool.detail,
        modifier = Modifier
            .heightIn(max = 240.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = QuanemexColors.textSecondary,
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace,
    )
}

@Composable
private fun MarkdownBlock(text: String) {
    Box(Modifier.padding(vertical = 4.dp)) {
        MarkdownContent(
            markdown = text,
            color = QuanemexColors.textPrimary,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            backgroundColor = Color.Transparent,
        )
    }
}

private fun copyMessageText(clipboard: ClipboardManager, message: ComputerChatMessage) {
    // This copies the raw message text, so markdown markers are included rather than the styled
    // form shown in the bubble.
    val text = AnnotatedString(message.text)
    clipboard.setText(text)
}

fun openBilling(context: Context) {
    // startActivity throws ActivityNotFoundException when no app can handle the view intent, and
    // nothing here catches it.
    context.startActivity(
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://app.example/dashboard/billing"),
        ),
    )
}
