/*
 * Builds the chrome around the session and agent switcher: a new-session row, a frosted keyboard
 * backdrop, a header bar and a round refresh button. The header stacks a centered title column
 * under a full-width row holding the close control and caller-supplied trailing actions. A caller
 * can put SessionSwitcherRefreshButton into that trailing slot, since it matches the 44dp close
 * control in size, shape and background. Enabled flags dim or block taps but never hide content.
 * Dismissal always goes through the caller's onDismiss.
 */
package com.belmevo.app.ui.session

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.R
import com.belmevo.app.ui.components.AgentComputerMenu
import com.belmevo.app.ui.components.quanemexPressClickable
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Each value matches a literal used by the composables below: 56dp new-session row, 64dp header,
 * 44dp round controls, 18dp icons and a 20sp title. The composables write their sizes out directly
 * rather than reading these names.
 */
object SessionSwitcherChrome {
    const val COMPOSER_CARD_HEIGHT_DP = 50
    const val COMPOSER_CARD_CORNER_DP = 14
    const val SWITCHER_NEW_SESSION_HEIGHT_DP = 56
    const val HEADER_HEIGHT_DP = 64
    const val CONTROL_SIZE_DP = 44
    const val ICON_SIZE_DP = 18
    const val TITLE_SP = 20
}

/**
 * Full-width dark row that starts a new session, with a compose icon, a label and a trailing
 * chevron. When enabled is false, taps are turned off and the icon and label fade. The chevron
 * stays at 0.45 alpha either way.
 */
@Composable
internal fun AgentSwitcherNewSessionRow(
    title: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(14.dp)
    // Clip comes before background and the press modifier, so both the fill and the press feedback
    // stay inside the rounded shape. Horizontal padding is applied last, so it insets the content
    // but not the tappable area.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(shape)
                .background(Color(0xFF0A0A0B))
                .border(0.5.dp, Color.White.copy(alpha = 0.10f), shape)
                .quanemexPressClickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_compose_square),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White.copy(alpha = if (enabled) 0.9f else 0.35f),
        )
        Spacer(Modifier.size(10.dp))
        // weight(1f) lets the label take all the leftover width, which pushes the chevron to the
        // far end of the row.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = Color.White.copy(alpha = if (enabled) 1f else 0.45f),
            fontSize = 16.sp,
        )
        Icon(
            imageVector = LucideIcons.AutoMirrored.chevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White.copy(alpha = 0.45f),
        )
    }
}

/**
 * Rounded translucent panel drawn behind the composer while the keyboard is up. It is inset 8dp on
 * each side, with a soft 22dp shadow and the light surface color at 0.86 alpha.
 */
@Composable
internal fun AgentComposerKeyboardGlass(modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(28.dp)
    Box(
        modifier =
            modifier
                .padding(horizontal = 8.dp)
                .shadow(
                    elevation = 22.dp,
                    shape = shape,
                    ambientColor = Color.Black.copy(alpha = 0.05f),
                    spotColor = Color.Black.copy(alpha = 0.05f),
                )
                .clip(shape)
                .background(QuanemexColors.surfaceLight.copy(alpha = 0.86f))
                .drawWithContent {
                    // The content is drawn first and the gradient rectangle is drawn over it, so
                    // the overlay sits on top of the background fill.
                    drawContent()
                    drawRect(
                        brush =
                            Brush.verticalGradient(
                                0f to Color.Transparent,
                                0.12f to Color.White.copy(alpha = 0f),
                                1f to Color.White.copy(alpha = 0f),
                            ),
                    )
                },
    )
}

/**
 * Header bar 64dp tall. Its Box centers two layers: a title column, and a full-width row of
 * controls drawn on top of it. The close button and, when shown, the computer menu both report
 * through onDismiss.
 */
@Composable
internal fun SessionSwitcherHeader(
    title: String,
    onDismiss: () -> Unit,
    closeContentDescription: String = L10n.cancel,
    subtitle: String? = null,
    allowsComputerSwitch: Boolean = false,
    trailing: @Composable () -> Unit = {},
) {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 52dp side inset equals the 44dp close button plus an 8dp gap. A centered title
        // therefore ellipsizes before it reaches the button, which sits at the left edge of the
        // 16dp-padded Box.
        Column(
            modifier = Modifier.padding(horizontal = 52.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // With a computer switch allowed, the menu replaces both the title and the subtitle.
            // Picking an entry calls onDismiss, so choosing a computer also closes the switcher.
            if (allowsComputerSwitch) {
                AgentComputerMenu(prominent = true, onSelected = onDismiss)
            } else {
                Text(
                    text = title,
                    color = QuanemexColors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // isNullOrBlank skips null, empty and whitespace-only subtitles, so no empty
                // second line takes up space.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        color = QuanemexColors.textTertiary,
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                }
            }
        }
        // This row comes after the column in the Box, so its controls are drawn above the title
        // and receive the taps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier =
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(QuanemexColors.surface)
                        .quanemexPressClickable(pressedScale = 0.92f, onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_session_close),
                    contentDescription = closeContentDescription,
                    modifier = Modifier.size(18.dp),
                    tint = QuanemexColors.textSecondary,
                )
            }
            // The weighted spacer pins the close button to the start and trailing actions to the
            // end, whatever their widths.
            Spacer(Modifier.weight(1f))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                trailing()
            }
        }
    }
}

/**
 * Round 44dp refresh control that shows a spinner while refreshing is true. The enabled flag only
 * gates taps and does not change what is drawn.
 */
@Composable
internal fun SessionSwitcherRefreshButton(
    refreshing: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier =
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(QuanemexColors.surface)
                .quanemexPressClickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner has no content description, so only the idle icon announces the refresh
        // action to accessibility services.
        if (refreshing) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 1.8.dp,
                color = QuanemexColors.textSecondary,
            )
        } else {
            Icon(
                painter = painterResource(R.drawable.ic_session_refresh),
                contentDescription = L10n.chatRefreshSession,
                modifier = Modifier.size(18.dp),
                tint = QuanemexColors.textSecondary,
            )
        }
    }
}
