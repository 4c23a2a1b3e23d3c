/*
 * Builds the app's top bar and the small pieces shown at its leading edge. QuanemexHeader lays out
 * a row in three parts: a weighted title slot, a connection pill with a capped width, and a
 * weighted trailing slot. FramedBrandChip and AccountIdentityBadge are tappable leading elements,
 * each sized to the drawerHit touch target. The badge shows text from accountInitials and can
 * carry a plan tag, which subscriptionPlanLabel can supply. No state is shared between these
 * functions; every value comes from parameters, theme objects or L10n.
 */
package com.belmevo.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.belmevo.app.R
import com.belmevo.app.data.subscription.HostedAIPlan
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.remote.MobilePrivacyEntry
import com.belmevo.app.ui.remote.currentPrivacyHost
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.ui.theme.QuanemexDimens
import com.belmevo.app.util.L10n

/**
 * Top header.
 *
 * Structure: leading title content — **connection pill centered in the full width** —
 * optional trailing actions (e.g., refresh). Both side slots take equal weight so the pill
 * stays centered.
 *
 * The pill width is capped using [BoxWithConstraints] so the side slots keep room in the viewport.
 */
@Composable
fun QuanemexHeader(
    pill: ConnectionPillState,
    hasUnread: Boolean = false,
    onModePillClick: () -> Unit,
    title: @Composable () -> Unit,
    trailing: @Composable () -> Unit = {},
    /** Full-bleed bar surface. */
    canvasColor: Color = QuanemexColors.background,
) {
    // The padding modifier is applied before the content is measured, so maxWidth inside this
    // scope is the bar width minus spacingLG on each side.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .background(canvasColor)
            .padding(horizontal = QuanemexDimens.spacingLG)
            .height(QuanemexDimens.headerHeight),
    ) {
        // marker is null whenever the pill has no privacyComputerId; otherwise it is whatever
        // currentPrivacyHost returns for that id.
        val marker = pill.privacyComputerId?.let { currentPrivacyHost(it) }
        // The trailing slot is reserved at 88dp, plus another 88dp when a privacy marker is shown
        // beside the title.
        val estimatedTrailingSlot = 88.dp + if (marker != null) 88.dp else 0.dp
        // For example, a 360dp inner width with a marker gives a cap of 360 − 176 = 184dp. A 150dp
        // width without a marker gives −(150 − 88) = 62dp, which is raised to the 80dp floor.
        val maxPill = (maxWidth - estimatedTrailingSlot).coerceAtLeast(80.dp)
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This slot and the trailing slot both have weight 1f, so after the pill is measured
            // they split the remaining width evenly, which keeps the pill centred.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                title()
                MobilePrivacyEntry(marker)
                // The Spacer absorbs the slot's spare width, which keeps the title and the privacy
                // entry against the leading edge.
                Spacer(Modifier.weight(1f))
            }
            // The pill has no weight, so Row measures it before the weighted slots; widthIn only
            // sets a maximum, and a narrower pill stays narrow.
            ConnectionModePill(
                state = pill,
                hasUnread = hasUnread,
                onClick = onModePillClick,
                modifier = Modifier.widthIn(max = maxPill),
            )
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This Spacer comes before trailing() so that the trailing content sits against
                // the end edge.
                Spacer(Modifier.weight(1f))
                trailing()
            }
        }
    }
}

// MARK: - Shared leading chrome

/** Rounded logo chip. */
@Composable
fun FramedBrandChip(
    onClick: (() -> Unit)? = null,
    contentDescription: String? = null,
) {
    val chipShape = RoundedCornerShape(QuanemexDimens.framedChipRadius)
    // A null contentDescription falls back to the localized "open home" label.
    val hitLabel = contentDescription ?: L10n.headerOpenHome
    // The outer Box is the larger touch target and holds the accessibility label. The label is set
    // even when there is no onClick. then() adds press handling only when a click handler is
    // given.
    Box(
        modifier = Modifier
            .size(QuanemexDimens.drawerHit)
            .semantics { this.contentDescription = hitLabel }
            .then(
                if (onClick != null) {
                    Modifier.quanemexPressClickable(onClick = onClick)
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The shadow is applied before the clip, so it still draws outside the rounded shape. The
        // border follows the background, so it is painted on top of the fill.
        Box(
            modifier = Modifier
                .size(QuanemexDimens.framedChip)
                .shadow(
                    elevation = 8.dp,
                    shape = chipShape,
                    ambientColor = Color.Black.copy(alpha = 0.07f),
                    spotColor = Color.Black.copy(alpha = 0.07f),
                )
                .clip(chipShape)
                .background(QuanemexColors.surfaceLight)
                .border(0.5.dp, Color.Black.copy(alpha = 0.06f), chipShape),
            contentAlignment = Alignment.Center,
        ) {
            // The logo has no description of its own because the enclosing hit box already
            // provides one.
            Image(
                painter = painterResource(id = R.drawable.belmevo_logo),
                contentDescription = null,
                modifier = Modifier.size(QuanemexDimens.framedLogo),
            )
        }
    }
}

/**
 * A circular account avatar showing initials, or a user icon when there are none, with an optional
 * orange plan tag hanging off its bottom-end corner.
 */
@Composable
fun AccountIdentityBadge(
    email: String?,
    planLabel: String? = null,
    showFullPlan: Boolean = false,
    onClick: () -> Unit,
) {
    // A null result here selects the user icon below instead of text.
    val initials = accountInitials(email)
    Box(
        modifier = Modifier
            .size(QuanemexDimens.drawerHit)
            .quanemexPressClickable(onClick = onClick)
            .semantics { contentDescription = L10n.headerOpenAccount },
        contentAlignment = Alignment.Center,
    ) {
        // The shadow lives on its own unclipped Box, so clipping the inner circle cannot cut it
        // off. The plan tag is placed in this Box so that it can overflow the circle.
        Box(
            modifier = Modifier
                .size(36.dp)
                .shadow(
                    elevation = 7.dp,
                    shape = CircleShape,
                    clip = false,
                    ambientColor = Color.Black.copy(alpha = 0.14f),
                    spotColor = Color.Black.copy(alpha = 0.14f),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .border(1.dp, QuanemexColors.textPrimary.copy(alpha = 0.14f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                if (initials != null) {
                    Text(
                        initials,
                        color = QuanemexColors.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    Icon(
                        imageVector = LucideIcons.userRound,
                        contentDescription = null,
                        modifier = Modifier.size(19.dp),
                        tint = QuanemexColors.textPrimary,
                    )
                }
            }
            // The tag is shown only for a non-null, non-blank label.
            if (!planLabel.isNullOrBlank()) {
                // Setting unbounded wrapContentWidth lets the tag grow wider than the 36dp box.
                // The offset pushes it past the corner, and zIndex draws it above the avatar.
                Text(
                    // Compact form shortens any "Pro…" plan to "Pro".
                    text = if (!showFullPlan && planLabel.startsWith("Pro")) "Pro" else planLabel,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .wrapContentWidth(Alignment.CenterHorizontally, unbounded = true)
                        .offset(x = 5.dp, y = 4.dp)
                        .zIndex(2f)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFFFF8A1F))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    color = Color.White,
                    fontSize = 7.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.sp,
                    lineHeight = 9.sp,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}

fun accountInitials(email: String?): String? {
    val local = email?.substringBefore('@')?.trim().orEmpty()
    if (local.isEmpty()) return null
    return local.take(2).uppercase()
}

/** Plan label for app chrome, or null when the subscription is not entitled. */
fun subscriptionPlanLabel(status: String?, plan: String?): String? =
    if (!HostedAIPlan.isEntitled(plan, status)) null else HostedAIPlan.displayName(requireNotNull(plan))

/** Fixed-width spacer for the header's trailing slot. */
@Composable
fun HeaderRefreshSpacer() {
    // The fixed 4dp width carries no weight, so the trailing Row's own weighted Spacer still takes
    // up the spare width.
    Spacer(Modifier.width(4.dp))
}
