package com.belmevo.app.ui.computer

import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.activity.AgentActivityPresentation
import com.belmevo.app.ui.chat.FullscreenImageViewer
import com.belmevo.app.ui.chat.MessageActions
import com.belmevo.app.ui.chat.MessageBubble
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.ui.chat.RemoteImage
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

// The ComputerPaperMessage composable, which draws one paper-style computer chat message
// with its images, tool summary, error notice and billing button.
@Composable
private fun ComputerPaperMessage(message: ComputerChatMessage) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Role and card are matched as exact strings. Any other role is drawn as not from the user.
    val isUser = message.role == "user"
    val isError = message.card == "error"
    val isTool = AgentActivityPresentation.isTool(message.role, message.card)
    // Keyed on message.id so the expanded state resets when this slot is reused for a different
    // message.
    var toolExpanded by remember(message.id) { mutableStateOf(false) }
    // Falls back to the raw text when there is no errorInfo.
    val display = message.errorInfo?.displayText(message.text, L10n.isZh()) ?: message.text
    val text = remember(display) {
        // Caps what is drawn at 12,000 characters and then 240 lines, so a 500-line reply shows
        // only its first 240 lines. Keyed on display so the cut is redone only when the shown text
        // changes.
        display.take(12_000).lineSequence().take(240).joinToString("\n")
    }
    // Also keyed on message.id, so an open preview does not carry over to another message.
    var previewImage by remember(message.id) { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (isUser) 6.dp else 0.dp, bottom = if (isUser) 6.dp else 0.dp),
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
    ) {
        // Tool and error cards never show attached images.
        if (!isTool && !isError && message.images.isNotEmpty()) {
            Column(
                modifier = Modifier.padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
            ) {
                message.images.forEach { image ->
                    RemoteImage(
                        url = image.url,
                        modifier = Modifier
                            .widthIn(max = 220.dp)
                            .heightIn(max = 220.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { previewImage = image.url },
                    )
                }
            }
        }
        // Shown only while previewImage is set. Dismissing clears it, which closes the viewer.
        previewImage?.let { imageUrl ->
            FullscreenImageViewer(
                imageUrl = imageUrl,
                onDismiss = { previewImage = null },
            )
        }
        // A message with images and only blank text, from neither the user nor a tool and not an
        // error, draws no bubble under its images. A message without images always gets one, even
        // when its text is blank.
        if (isUser || isTool || isError || text.isNotBlank() || message.images.isEmpty()) {
            if (isError) {
                // Error text can be selected and is centred across the full width, unlike the chat
                // bubbles.
                SelectionContainer {
                    Text(
                        text = text,
                        color = QuanemexColors.error,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            } else if (isUser) {
                SelectionContainer {
                    // The full message.text is spoken rather than the capped text. Deleting is
                    // turned off for messages in this screen.
                    MessageBubble(
                        raw = text,
                        isOwn = true,
                        actions = MessageActions(
                            messageId = message.id,
                            speakableText = message.text,
                            canDelete = false,
                        ),
                    )
                }
            } else if (isTool) {
                // Built from the untruncated message.text and rebuilt when the language changes,
                // so titles follow the current locale.
                val presentation = remember(message.text, L10n.isZh()) {
                    AgentActivityPresentation.tool(text = message.text, isZh = L10n.isZh())
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Column(
                        modifier = Modifier
                            .widthIn(max = 300.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(QuanemexColors.surface)
                            .border(1.dp, QuanemexColors.textSecondary.copy(alpha = 0.3f), RoundedCornerShape(12.dp)),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { toolExpanded = !toolExpanded }
                                .semantics { contentDescription = toolExpanded.toString() }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ReadingText(
                                text = presentation.title,
                                color = QuanemexColors.textPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // When there is no summary, the title is followed directly by the
                            // spacer and the chevron.
                            if (presentation.summary.isNotEmpty()) {
                                ReadingText(
                                    text = presentation.summary,
                                    color = QuanemexColors.textSecondary,
                                    fontSize = 12.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f),
                                )
                            } else {
                                // Takes the space a summary would have used, so the chevron stays
                                // at the right edge either way.
                                Spacer(modifier = Modifier.weight(1f))
                            }
                            Icon(
                                imageVector = if (toolExpanded) LucideIcons.chevronUp else LucideIcons.chevronDown,
                                contentDescription = null,
                                tint = QuanemexColors.textTertiary,
                                modifier = Modifier.size(16.dp),
                            )
                        }
                        AnimatedVisibility(visible = toolExpanded) {
                            Column(
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // The detail section is skipped when empty, so an expanded card
                                // may show only its streams or its result.
                                if (presentation.detail.isNotEmpty()) {
                                    ReadingText(
                                        text = presentation.detail,
                                        color = QuanemexColors.textTertiary,
                                        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                                        fontSize = 11.sp,
                                    )
                                }
                                // Each stream section is drawn only when the presentation carries
                                // that stream. Stderr is drawn in the error colour.
                                presentation.stdout?.let { stream ->
                                    ToolStream(label = L10n.toolStdout, streamText = stream, isError = false)
                                }
                                presentation.stderr?.let { stream ->
                                    ToolStream(label = L10n.toolStderr, streamText = stream, isError = true)
                                }
                                // Labelled by its own content description, so screen readers
                                // announce the result heading for the whole section.
                                presentation.result?.let { result ->
                                    Column(modifier = Modifier.semantics { contentDescription = L10n.toolResult }) {
                                        ReadingText(
                                            text = L10n.toolResult,
                                            color = QuanemexColors.textTertiary,
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                        Spacer(Modifier.height(6.dp))
                                        Surface(
                                            color = QuanemexColors.paperDeep,
                                            shape = RoundedCornerShape(10.dp),
                                            border = BorderStroke(1.dp, QuanemexColors.divider),
                                        ) {
                                            ReadingText(
                                                text = result,
                                                color = QuanemexColors.textPrimary,
                                                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                                                fontSize = 11.sp,
                                                modifier = Modifier.padding(8.dp),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Fills the rest of the row, keeping the card at the start edge and at most
                    // 300dp wide.
                    Spacer(modifier = Modifier.weight(1f))
                }
            } else {
                SelectionContainer {
                    MessageBubble(
                        raw = text,
                        isOwn = false,
                    )
                }
            }
        }
        // Tool cards offer Copy only while expanded. Other messages offer it only when the cap
        // above shortened the text. It always copies the full message.text, not the capped or
        // error-formatted text.
        if (if (isTool) toolExpanded else text != display) {
            TextButton(onClick = { clipboard.setText(AnnotatedString(message.text)) }) { Text(L10n.copy) }
        }
        // The button appears only when errorInfo exists and offers billing. A null errorInfo shows
        // nothing.
        if (message.errorInfo?.offersBilling == true) {
            TextButton(onClick = { context.startActivity(Intent(context, BillingActivity::class.java)) }) {
                Text(L10n.buyTokens)
            }
        }
    }
}

@Composable
private fun ToolStream(label: String, streamText: String, isError: Boolean) {
    // Merges the label and the stream into one description, so the section is read as a single
    // item.
    Column(modifier = Modifier.semantics { contentDescription = toolStreamContentDescription(label, streamText) }) {
        ReadingText(
            text = label,
            color = QuanemexColors.textTertiary,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Surface(
            color = QuanemexColors.paperDeep,
            shape = RoundedCornerShape(10.dp),
            border = BorderStroke(1.dp, QuanemexColors.divider),
        ) {
            ReadingText(
                text = streamText,
                color = if (isError) QuanemexColors.error else QuanemexColors.textPrimary,
                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                fontSize = 11.sp,
                modifier = Modifier.padding(8.dp),
            )
        }
    }
}

/**
 * For example, label "Output" and text "ok" give "Output: ok".
 */
private fun toolStreamContentDescription(label: String, text: String): String = "$label: $text"
