/*
 * Shows a round white chevron button with a soft shadow. It fades and scales in or out whenever
 * the visible flag changes, and calls onClick when tapped.
 */
package com.belmevo.app.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.util.L10n

/**
 * All four enter and exit transitions share this duration so they stay in step.
 */
private const val JUMP_ANIMATION_MS = 180

@Composable
fun ScrollToLatestButton(
    visible: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // On enter the button grows from 85% to full size while fading in, and on exit it shrinks back
    // to 85% while fading out. The caller's modifier goes on this animated wrapper, so it places
    // the button as a whole.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(JUMP_ANIMATION_MS)) +
            scaleIn(tween(JUMP_ANIMATION_MS), initialScale = 0.85f),
        exit = fadeOut(tween(JUMP_ANIMATION_MS)) +
            scaleOut(tween(JUMP_ANIMATION_MS), targetScale = 0.85f),
        modifier = modifier
    ) {
        // The order of modifiers matters. The shadow is applied before the clip so it is not cut
        // off. The click handler comes after the clip, so the ripple stays inside the circle.
        Box(
            modifier = Modifier
                .size(38.dp)
                .shadow(
                    elevation = 6.dp,
                    shape = CircleShape,
                    ambientColor = Color.Black.copy(alpha = 0.12f),
                    spotColor = Color.Black.copy(alpha = 0.12f)
                )
                .clip(CircleShape)
                .background(Color.White, CircleShape)
                .border(0.5.dp, Color.Black.copy(alpha = 0.08f), CircleShape)
                .clickable(
                    role = Role.Button,
                    onClick = onClick
                ),
            contentAlignment = Alignment.Center
        ) {
            // The chevron has no visible text, so the localized content description is what screen
            // readers announce.
            Icon(
                LucideIcons.chevronDown,
                contentDescription = L10n.chatScrollToBottom,
                modifier = Modifier.size(22.dp),
                tint = Color(0xFF4B4F58)
            )
        }
    }
}
