/*
 * Shows a floating dark card with the live state of a remote dictation, or nothing at all.
 * RemoteDictationBubble first asks dictationStatus to turn the current phase into a title, icon,
 * error flag, optional detail line and optional action chip. A null result from dictationStatus
 * stops rendering before any layout happens. Otherwise the card stacks a header row (icon, title,
 * close button), the detail, the tail of the transcribed text and the action chip, in that order.
 * The restore, settings and upgrade callbacks reach only the chip built by the mapping. onDismiss
 * is wired only to the close button.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.util.L10n


/**
 * Background, accent and error colours for the card; the accent tints non-error icons and fills
 * the action chip.
 */
private val bubbleInk = Color(0.07f, 0.07f, 0.08f).copy(alpha = 0.92f)
private val bubbleAccent = Color(0.35f, 0.62f, 1f)
private val bubbleError = Color(0xFFFF9500)

@Composable
fun RemoteDictationBubble(
    state: RemoteDictationState,
    onDismiss: () -> Unit,
    onRestore: () -> Unit,
    onOpenSettings: () -> Unit,
    onUpgrade: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before Column means Idle, and Recognizing with no text yet, leave no empty card on
    // screen.
    val status = dictationStatus(state, onRestore, onOpenSettings, onUpgrade) ?: return
    val text = state.text
    Column(
        modifier = modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(bubbleInk)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon takes the error colour for Failed and Quota phases and the accent colour
            // for every other phase.
            if (status.icon != null) {
                Icon(
                    status.icon,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = if (status.isError) bubbleError else bubbleAccent,
                )
            }
            // Listening sets an empty title once text exists, so the header then shows only the
            // mic icon and the title Text is skipped.
            if (status.title.isNotEmpty()) {
                Text(
                    status.title,
                    color = Color.White.copy(alpha = 0.78f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The weighted spacer takes the leftover width and pushes the close button to the
            // right edge of the row.
            Spacer(Modifier.weight(1f))
            if (state.phase.acceptsPress) {
                // The Icon itself has no description; the dismiss label sits in the semantics of
                // the clickable circle, so accessibility services announce the touch target.
                // Clipping before clickable keeps the ripple round, and padding after clickable
                // keeps the full 24dp tappable while the glyph draws at 12dp.
                val closeDescription = L10n.RemoteDictation.dismiss
                Icon(
                    LucideIcons.x,
                    contentDescription = null,
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onDismiss)
                        .semantics { contentDescription = closeDescription }
                        .padding(6.dp),
                    tint = Color.White.copy(alpha = 0.60f),
                )
            }
        }
        // Only the FreeUsedUp quota prompt supplies a detail, shown as a full-width line under the
        // header.
        if (status.detail != null) {
            Text(
                status.detail,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Long transcripts show only their end so the newest words stay visible. For example, 200
        // characters become "…" plus the last 160. Text of exactly 160 characters is shown
        // unchanged, and maxLines caps the result at four lines.
        if (text.isNotEmpty()) {
            Text(
                if (text.length > BUBBLE_TAIL_CHARS) "…" + text.takeLast(BUBBLE_TAIL_CHARS) else text,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 4,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The action is a label-to-callback Pair, destructured here. Clipping before background
        // gives the chip its pill shape.
        status.action?.let { (label, action) ->
            Text(
                label,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(bubbleAccent)
                    .clickable(onClick = action)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
    }
}

/** Maps the dictation phase to what the bubble shows; null hides the bubble. */
private fun dictationStatus(
    state: RemoteDictationState,
    onRestore: () -> Unit,
    onOpenSettings: () -> Unit,
    onUpgrade: () -> Unit,
): DictationStatus? {
    val s = L10n.RemoteDictation
    val hasText = state.text.isNotEmpty()
    // The when must cover every phase because its value is returned. Inserted offers the restore
    // chip only when phase.restorable is true.
    return when (val phase = state.phase) {
        RemoteDictationPhase.Idle -> null
        RemoteDictationPhase.Listening ->
            DictationStatus(if (hasText) "" else s.listening, LucideIcons.mic, isError = false)

        // With no text yet, Recognizing hides the bubble instead of showing a status with nothing
        // under it.
        RemoteDictationPhase.Recognizing ->
            if (hasText) DictationStatus(s.recognizing, LucideIcons.audioLines, isError = false) else null

        RemoteDictationPhase.Polishing ->
            DictationStatus(s.polishing, LucideIcons.sparkles, isError = false)

        is RemoteDictationPhase.Inserted -> DictationStatus(
            s.inserted,
            LucideIcons.circleCheck,
            isError = false,
            action = if (phase.restorable) s.restoreOriginal to onRestore else null,
        )

        RemoteDictationPhase.Restoring ->
            DictationStatus(s.restoring, LucideIcons.AutoMirrored.undo2, isError = false)

        RemoteDictationPhase.Restored ->
            DictationStatus(s.restored, LucideIcons.circleCheck, isError = false)

        is RemoteDictationPhase.Failed -> when (phase.failure) {
            // Among failures, only a denied microphone offers an action, a chip that calls
            // onOpenSettings.
            RemoteDictationFailure.MicrophoneDenied -> DictationStatus(
                s.microphoneDenied, LucideIcons.micOff, isError = true,
                action = s.openSettings to onOpenSettings,
            )
            RemoteDictationFailure.MicrophoneUnavailable ->
                DictationStatus(s.microphoneUnavailable, LucideIcons.micOff, isError = true)
            RemoteDictationFailure.NoSpeech ->
                DictationStatus(s.noSpeech, LucideIcons.circleAlert, isError = true)
            RemoteDictationFailure.Network ->
                DictationStatus(s.network, LucideIcons.wifiOff, isError = true)
            RemoteDictationFailure.Auth ->
                DictationStatus(s.auth, LucideIcons.userRoundX, isError = true)
            RemoteDictationFailure.Service ->
                DictationStatus(s.service, LucideIcons.circleAlert, isError = true)
            RemoteDictationFailure.NotDelivered ->
                DictationStatus(s.notDelivered, LucideIcons.triangleAlert, isError = true)
            RemoteDictationFailure.RestoreFailed ->
                DictationStatus(s.restoreFailed, LucideIcons.triangleAlert, isError = true)
        }

        is RemoteDictationPhase.Quota -> when (phase.prompt) {
            // FreeUsedUp is the only quota prompt with an upgrade chip and a detail line;
            // DailyLimit and UsedUp show just a title.
            RemoteDictationQuotaPrompt.FreeUsedUp -> DictationStatus(
                s.freeUsedUp, LucideIcons.hourglass, isError = true,
                action = s.upgrade to onUpgrade, detail = s.upgradeForUnlimited,
            )
            RemoteDictationQuotaPrompt.DailyLimit ->
                DictationStatus(s.dailyLimit, LucideIcons.hourglass, isError = true)
            RemoteDictationQuotaPrompt.UsedUp ->
                DictationStatus(s.usedUp, LucideIcons.hourglass, isError = true)
        }
    }
}

/**
 * Number of trailing characters kept before the transcript is cut and given a leading ellipsis.
 */
private const val BUBBLE_TAIL_CHARS = 160
