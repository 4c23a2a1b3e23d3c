/*
 * Shows a small capsule under the voice composer that tracks AI polishing of dictated text. One
 * effect collects polish results from the view model. When a result belongs to this owner and
 * dictation is idle, it writes the polished text into the composer and keeps the result as review
 * state. A second effect drops that state once the text or phase moves on. The composable then
 * draws either a non-clickable polishing capsule or a clickable restore capsule through
 * PolishCapsule.
 */
package com.belmevo.app.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.cc.AgentComposeVoiceViewModel
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * 展示 AI 润色提示胶囊。AI 润色结果回填后保留原文，
 * 允许用户恢复；用户一旦继续编辑，撤销提示自动收起。
 */
@Composable
fun ComposerVoicePolishCapsule(
    owner: StreamingVoiceOwner,
    voiceVm: AgentComposeVoiceViewModel,
    voicePhase: StreamingVoicePhase,
    text: String,
    setText: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    /**
     * AI 润色结果回传与恢复提示：
     * - 当 voicePhase 为空闲、润色结果与当前拥有者匹配时，把文本回填给输入框；
     * - 文本既不等于 polishedDraft 也不等于 insertedDraft，或 voicePhase 离开空闲时，自动收起撤销提示；
     * - 撤销时把文本恢复为 insertedDraft。
     */
    val polishResults = voiceVm.polishResults
    // Wrapping phase, text and setter lets the long-running collector read the latest values
    // without restarting, so a result that arrives later is checked against the phase and text
    // current at that moment.
    val currentPhase = rememberUpdatedState(voicePhase)
    val currentText = rememberUpdatedState(text)
    val currentSetText = rememberUpdatedState(setText)
    // Keyed on owner, so switching owner discards any pending restore offer.
    var composerPolishReviewState by remember(owner) { mutableStateOf<ComposerVoicePolished?>(null) }

    // Collection restarts only when the owner or the result flow changes, not on every keystroke.
    LaunchedEffect(owner, polishResults) {
        polishResults.collect { result ->
            if (result.owner != owner) return@collect
            if (currentPhase.value != StreamingVoicePhase.IDLE) return@collect
            // A null from the policy skips this result, leaving both the text and the review state
            // untouched.
            val repaired = ComposerVoicePolishPolicy.apply(currentText.value, result)
                ?: return@collect
            currentSetText.value(repaired)
            composerPolishReviewState = result
        }
    }

    // Runs after every text or phase change. For example, typing one extra character after a
    // polish makes the text match neither draft, so the review is cleared and the restore capsule
    // disappears.
    LaunchedEffect(text, voicePhase) {
        val review = composerPolishReviewState ?: return@LaunchedEffect
        if (voicePhase != StreamingVoicePhase.IDLE ||
            (text != review.polishedDraft && text != review.insertedDraft)
        ) {
            composerPolishReviewState = null
        }
    }

    // The effects above stay registered while dictation runs, but nothing is drawn until the phase
    // returns to idle.
    if (voicePhase != StreamingVoicePhase.IDLE) return

    val polishing by voiceVm.polishing.collectAsState()
    val review = composerPolishReviewState
    val baseModifier = modifier.padding(horizontal = 16.dp, vertical = 2.dp)

    when {
        // The polishing capsule takes priority over restore, and it shows only while the composer
        // still holds exactly the draft being polished.
        polishing?.owner == owner && polishing?.insertedDraft == text ->
            PolishCapsule(
                label = L10n.RemoteDictation.polishing,
                icon = LucideIcons.sparkles,
                tint = QuanemexColors.textSecondary,
                onClick = null,
                modifier = baseModifier,
            )
        // Clicking clears the review itself because the text effect would keep it: after the
        // restore the text equals insertedDraft.
        review != null && ComposerVoicePolishPolicy.canRestore(text, review) ->
            PolishCapsule(
                label = L10n.RemoteDictation.restoreOriginal,
                icon = LucideIcons.AutoMirrored.undo2,
                tint = QuanemexColors.brand,
                onClick = {
                    currentSetText.value(review.insertedDraft)
                    composerPolishReviewState = null
                },
                modifier = baseModifier,
            )
        else -> Unit
    }
}

/**
 * A null onClick leaves the row without a click modifier, so the polishing capsule ignores taps.
 */
@Composable
private fun PolishCapsule(
    label: String,
    icon: ImageVector,
    tint: Color,
    onClick: (() -> Unit)?,
    modifier: Modifier,
) {
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier = modifier
            .clip(shape)
            .background(QuanemexColors.surface)
            .border(1.dp, QuanemexColors.accent.copy(alpha = 0.25f), shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icon has no content description, so the label is what accessibility services read.
        Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = tint)
        Text(label, color = tint, fontSize = 13.sp)
    }
}
