/*
 * Models one detected computer session as a ComputerFocusHint and draws the current hint of a
 * ComputerFocusHintQueue at the top of the screen. It appears as a compact banner, or as a larger
 * card over a dimming scrim when a ComputerFocusConfirm with the same id is passed in.
 * ComputerFocusHintHost keeps no state of its own: it reports every user action and expiry by hint
 * id through its callbacks, and the caller must pass back an updated queue and confirm.
 * FocusBanner and FocusConfirmCard share FocusSurface, FocusLogo and DetectedLine, and every
 * colour comes from one FocusPalette chosen by theme brightness.
 */
package com.belmevo.app.ui.computerfocus

import android.provider.Settings
import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.R
import com.belmevo.app.service.PushSessionPolicy
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.util.L10n
import kotlinx.coroutines.delay

/**
 * The id is the hint's identity: the queue drops a second hint with an id it already holds, and
 * the host applies a confirmation only when its id equals this one. The live flag is false when
 * idleSeconds is null and true below 60 seconds, so 59.9 is live and 60.0 is not.
 */
data class ComputerFocusHint(
    val id: String,
    val target: PushSessionPolicy.Target,
    val engineTitle: String,
    val sessionTitle: String,
    val computerName: String?,
    val idleSeconds: Double? = null,
    /** Codex only: what the turn is waiting on the user for. */
    val attention: ComputerFocusAttention? = null,
) {
    /** True when the session was active less than a minute ago. */
    val live: Boolean get() = ComputerFocusHintPolicy.isLive(idleSeconds)
}

/**
 * Added to the four-second expiry delay in ComputerFocusHintHost so a hint stays up for its motion
 * plus four seconds. The exit slide there writes 240 as its own literal, so changing this constant
 * does not change the animation.
 */
private const val HINT_MOTION_MS = 240

@Composable
private fun focusPalette(): FocusPalette {
    // The palette is dark when the background's luminance is below 0.5, so a black background (0)
    // gets the dark set and a white one (1) the light set.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    return if (dark) {
        // Both branches pass ten colours by position, so each list must follow FocusPalette's
        // constructor order exactly; a swap compiles but puts a colour in the wrong role.
        FocusPalette(
            Color(0xF230343B),
            Color.White.copy(alpha = 0.10f),
            Color(0xFFE8E9EC),
            Color(0xFFA8AEB8),
            Color(0xFFFF9B95),
            Color.White.copy(alpha = 0.08f),
            Color(0xFFA44348),
            Color(0xFFFFAAA2),
            Color.Black.copy(alpha = 0.42f),
            Color(0xFFA0A0AA),
        )
    } else {
        FocusPalette(
            Color(0xF7F7F7F7),
            Color.Black.copy(alpha = 0.06f),
            Color(0xFF1A1A1A),
            Color(0xFF6B6B6B),
            Color(0xFFC94040),
            Color.Black.copy(alpha = 0.06f),
            Color(0xFFC94040),
            Color(0xFFD70015),
            Color.Black.copy(alpha = 0.28f),
            Color(0xFF8E8E93),
        )
    }
}

/**
 * Maps a hint's source string to its mark image; any source other than the four listed falls back
 * to the "cc" mark.
 */
private fun logoRes(source: String): Int = when (source) {
    "cc" -> R.drawable.agent_claude_mark
    "codex" -> R.drawable.agent_codex_mark
    "cursor" -> R.drawable.agent_cursor_mark
    "grok" -> R.drawable.agent_grok_mark
    else -> R.drawable.agent_claude_mark
}

/**
 * Only "cc" and "codex" get a fixed ripple colour. "cursor", "grok" and any other source use the
 * palette's idleRipple, so their ripple follows the theme.
 */
private fun rippleColor(source: String, palette: FocusPalette): Color = when (source) {
    "cc" -> Color(0xFFD97757)
    "codex" -> Color(0xFF788CFF)
    else -> palette.idleRipple
}

/** True when the system animator duration scale is set to zero. */
@Composable
private fun reducedMotion(): Boolean {
    val context = LocalContext.current
    // Keyed on the context, the setting is read once per context and cached. A change made while
    // this UI stays composed shows only after the context changes. A missing setting defaults to
    // 1, which counts as motion on.
    return remember(context) {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
}

/** Single source of logo/halo geometry for banner and prompt density modes. */
@Composable
private fun FocusLogo(
    hint: ComputerFocusHint,
    box: Dp,
    mark: Dp,
    palette: FocusPalette,
) {
    // The ripple is drawn only for a live hint with motion enabled; otherwise only the mark shows,
    // inside the same box size, so the layout does not shift when liveness changes.
    val live = hint.live && !reducedMotion()
    val color = rippleColor(hint.target.source, palette)
    Box(Modifier.size(box), contentAlignment = Alignment.Center) {
        if (live) {
            // Both values come from one infinite transition: phase runs 0 to 1 linearly and
            // restarts every 2.2 s, while glow eases 0.55 to 1 and back over 1.1 s each way.
            val brightness = rememberInfiniteTransition("focus ripple")
            val phase by brightness.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    tween(durationMillis = 2_200, easing = LinearEasing),
                ),
                label = "ripple phase",
            )
            val glow by brightness.animateFloat(
                initialValue = 0.55f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    tween(durationMillis = 1_100, easing = FastOutSlowInEasing),
                    RepeatMode.Reverse,
                ),
                label = "glow",
            )
            Canvas(Modifier.size(box)) {
                val insetPx = 4.dp.toPx()
                // Worked case for the 40 dp banner box: half is 20 dp, so radius is 16 dp. Each
                // ring grows from 0.7 to 1.55 times that (11.2 to 24.8 dp), past the 20 dp box
                // edge, while its alpha falls from 0.55 to 0. The glow disc's centre alpha swings
                // between 0.165 and 0.3. With phase 0.7 the second ring sits at 0.2.
                val radius = size.minDimension / 2f - insetPx
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(color.copy(alpha = glow * 0.3f), color.copy(alpha = 0f)),
                        center = center,
                        radius = size.minDimension / 2f,
                    ),
                    radius = size.minDimension / 2f,
                )
                // Two rings half a cycle apart, fading as they grow.
                listOf(phase, (phase + 0.5f) % 1f).forEach { local ->
                    drawCircle(
                        color = color.copy(alpha = (1f - local) * 0.55f),
                        radius = (local * 0.85f + 0.7f) * radius,
                        style = Stroke(width = 1.5.dp.toPx()),
                    )
                }
            }
        }
        // Drawn after the Canvas, the mark sits on top of the ripple. The engine title is the
        // logo's accessibility description.
        Image(
            painter = painterResource(logoRes(hint.target.source)),
            contentDescription = hint.engineTitle,
            modifier = Modifier.size(mark),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun DetectedLine(
    hint: ComputerFocusHint,
    color: Color,
    size: TextUnit,
    center: Boolean,
) {
    // With center the row spans the full width and centres prefix and name as one group; without
    // it the row only wraps its content.
    Row(
        modifier = if (center) Modifier.fillMaxWidth() else Modifier,
        horizontalArrangement = if (center) Arrangement.Center else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The prefix depends on liveness and may be empty, in which case only the computer name is
        // shown.
        val prefix = L10n.ComputerFocusHint.detectedPrefix(hint.live)
        if (prefix.isNotEmpty()) {
            Text(
                text = prefix,
                color = color,
                fontSize = size,
                fontWeight = FontWeight.SemiBold,
                softWrap = false,
                maxLines = 1,
            )
        }
        // weight(1f, fill = false) gives the name only the width left after the non-wrapping
        // prefix, so a long name ellipsizes while the prefix stays whole.
        Text(
            text = L10n.ComputerFocusHint.computer(hint.computerName),
            modifier = Modifier.weight(1f, fill = false),
            color = color,
            fontSize = size,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Shows the current hint as a banner, or as a confirmation card while a
 * confirmation for that hint is pending.
 */
@Composable
fun ComputerFocusHintHost(
    queue: ComputerFocusHintQueue,
    confirm: ComputerFocusConfirm?,
    onConfirm: (String) -> Unit,
    onCancel: (String) -> Unit,
    onSwitch: (String) -> Unit,
    onDismiss: (String) -> Unit,
    onExpire: (String) -> Unit,
    cardModifier: Modifier,
    modifier: Modifier = Modifier,
) {
    val palette = focusPalette()
    val current = queue.current
    // A confirmation counts only when it targets the hint now on top. A confirm for any other id
    // is ignored, and the banner is shown instead.
    val pendingConfirm = confirm?.takeIf { it.id == current?.id }
    // The host view, used here only to play haptic feedback.
    val hearing = LocalView.current

    // The visible hint expires after its exit motion plus four seconds.
    // A pending confirmation never expires.
    LaunchedEffect(current?.id, pendingConfirm != null) {
        // Keyed on the hint id and on whether a confirmation is pending. A new current hint
        // cancels the old timer before it fires. Opening and then cancelling a confirmation starts
        // the full delay again.
        val displayed = current ?: return@LaunchedEffect
        val id = displayed.id ?: return@LaunchedEffect
        if (pendingConfirm != null) return@LaunchedEffect
        // Only the motion part is scaled: at scale 1 the wait is 240 + 4000 = 4240 ms, at 0.5 it
        // is 4120 ms, and with no MotionDurationScale in the context it counts as 1.
        val durationScale = coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f
        delay((HINT_MOTION_MS * durationScale).toLong() + 4_000L)
        // The host does not touch the queue; whatever onExpire does decides whether the next hint
        // appears.
        onExpire(id)
    }

    LaunchedEffect(current?.id) {
        // Ticks once each time a different hint becomes current, including the next queued one. It
        // does not tick when the queue empties, or when only the confirmation phase changes,
        // because the key is just the id.
        if (current != null) hearing.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }

    Box(modifier.fillMaxSize()) {
        // The scrim fades in and out over 220 ms while a confirmation for the current hint is
        // pending. Tapping it cancels that confirmation with no ripple; during the fade-out
        // pendingConfirm is already null, so a tap then does nothing.
        AnimatedVisibility(
            visible = pendingConfirm != null,
            enter = fadeIn(tween(220)),
            exit = fadeOut(tween(220)),
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(palette.scrim)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { pendingConfirm?.let { onCancel(it.id) } },
            )
        }

        // Declared after the scrim, the card draws above it and gets taps first; where it sits is
        // set by the caller's cardModifier.
        Box(
            cardModifier.align(Alignment.TopCenter),
        ) {
            // Between two shown states the card crossfades and resizes;
            // otherwise it slides in from the top and slides out upwards.
            AnimatedContent(
                targetState = current?.let { it to pendingConfirm?.phase },
                modifier = Modifier.fillMaxWidth(),
                transitionSpec = {
                    val initialPrompt = initialState?.first != null
                    val targetPrompt = targetState?.first != null
                    when {
                        // Both states hold a hint here: banner to card, card to banner, or one
                        // hint to the next. These crossfade and grow from the top with a spring,
                        // and SizeTransform(clip = false) keeps the shadow and ripple from being
                        // cut during resize. The other branch covers appearing from or leaving to
                        // nothing: it slides down from a third of its height above while scaling
                        // up from 0.88 at the top centre, and exits by sliding its full height up
                        // over 240 ms.
                        initialPrompt && targetPrompt -> (
                            fadeIn(tween(200)) +
                                expandVertically(
                                    spring(
                                        dampingRatio = 0.8f,
                                        stiffness = 1500f,
                                    ),
                                    expandFrom = Alignment.Top,
                                )
                            ) togetherWith (
                            fadeOut(tween(120))
                            ) using SizeTransform(clip = false)

                        else -> (
                            slideInVertically(
                                spring(
                                    dampingRatio = 0.62f,
                                    stiffness = 400f,
                                ),
                            ) { -it / 3 } +
                                scaleIn(
                                    spring(
                                        dampingRatio = 0.62f,
                                        stiffness = 400f,
                                    ),
                                    initialScale = 0.88f,
                                    transformOrigin = TransformOrigin(pivotFractionX = 0.5f, pivotFractionY = 0f),
                                ) +
                                fadeIn(tween(160))
                            ) togetherWith (
                            slideOutVertically(tween(240)) { -it } + fadeOut(tween(240))
                            ) using null
                    }
                },
                label = "focus hint",
                contentKey = { state -> state?.first?.id to (state?.second != null) },
            ) { shown ->
                val (hint, phase) = shown ?: return@AnimatedContent

                // contentKey is the id plus whether a confirmation exists, so ASKING to SWITCHING
                // to FAILED, or a refreshed idleSeconds, updates this content in place without a
                // transition. With no phase the banner shows: tapping it calls onConfirm, and its
                // close button calls onDismiss.
                if (phase == null) {
                    FocusBanner(
                        hint = hint,
                        queue = queue,
                        palette = palette,
                        onOpen = { onConfirm(hint.id) },
                        onDismiss = { onDismiss(hint.id) },
                    )
                } else {
                    // The card's buttons report the hint id; the card changes phase only when the
                    // caller passes a new one.
                    FocusConfirmCard(
                        hint = hint,
                        phase = phase,
                        palette = palette,
                        onCancel = { onCancel(hint.id) },
                        onSwitch = { onSwitch(hint.id) },
                    )
                }
            }
        }
    }
}

@Composable
private fun FocusSurface(
    palette: FocusPalette,
    radius: Dp,
    content: @Composable () -> Unit,
) {
    // Banner and card share the 8 dp side inset, 10 dp shadow and hairline border; only the corner
    // radius differs (20 dp banner, 24 dp card).
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        shape = RoundedCornerShape(radius),
        color = palette.card,
        tonalElevation = 0.dp,
        shadowElevation = 10.dp,
        border = BorderStroke(0.5.dp, palette.border),
        content = content,
    )
}

@Composable
private fun FocusBanner(
    hint: ComputerFocusHint,
    queue: ComputerFocusHintQueue,
    palette: FocusPalette,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
) {
    FocusSurface(palette, radius = 20.dp) {
        // The whole row except the dismiss button opens the confirmation. Because clickable comes
        // before padding, the touch area includes the 12 dp start padding.
        Row(
            Modifier
                .clickable(onClick = onOpen)
                .padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FocusLogo(hint, box = 40.dp, mark = 30.dp, palette = palette)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
                DetectedLine(hint, palette.primary, 14.5.sp, center = false)
                // The usage line never wraps and is clipped, not ellipsized, at the edge.
                Text(
                    text = L10n.ComputerFocusHint.usageLine(
                        hint.engineTitle,
                        hint.live,
                        hint.idleSeconds,
                    ),
                    color = palette.primary,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                )
                Row(
                    modifier = Modifier.padding(top = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The session title shrinks and ellipsizes, so the attention label beside it
                    // always keeps its full text.
                    Text(
                        text = hint.sessionTitle,
                        color = palette.secondary,
                        fontSize = 12.5.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    // A null attention hides the label entirely.
                    hint.attention?.let { attention ->
                        Text(
                            text = L10n.ComputerFocusHint.attention(attention),
                            color = palette.attention,
                            fontSize = 12.5.sp,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
                // With a single hint no indicator is drawn. Worked case: count 3 at index 1 draws
                // steps 5, 16 and 5 dp wide, with only the middle one fully opaque.
                if (queue.count > 1) {
                    // One step per queued hint; the current one is wider.
                    Row(
                        modifier = Modifier.padding(top = 6.dp).height(3.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        repeat(queue.count) { step ->
                            val active = step == queue.index
                            Box(
                                Modifier
                                    .size(width = if (active) 16.dp else 5.dp, height = 3.dp)
                                    .background(
                                        palette.secondary.copy(alpha = if (active) 1f else 0.38f),
                                        RoundedCornerShape(2.dp),
                                    ),
                            )
                        }
                    }
                }
            }
            // A 44 dp touch target around a 15 dp icon, so dismissing is easy without enlarging
            // the glyph.
            IconButton(onClick = onDismiss, modifier = Modifier.size(44.dp)) {
                Icon(
                    LucideIcons.X,
                    contentDescription = L10n.ComputerFocusHint.dismiss,
                    modifier = Modifier.size(15.dp),
                    tint = palette.secondary,
                )
            }
        }
    }
}

@Composable
private fun FocusConfirmCard(
    hint: ComputerFocusHint,
    phase: ComputerFocusConfirm.Phase,
    palette: FocusPalette,
    onCancel: () -> Unit,
    onSwitch: () -> Unit,
) {
    // While SWITCHING, both buttons are disabled, so neither a cancel nor a second switch can be
    // sent. ASKING and FAILED leave both enabled.
    val switching = phase == ComputerFocusConfirm.Phase.SWITCHING
    FocusSurface(palette, radius = 24.dp) {
        Column(
            modifier = Modifier.padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With the 60 dp box the ring radius is 30 − 4 = 26 dp, against 16 dp in the banner.
            FocusLogo(hint, box = 60.dp, mark = 40.dp, palette = palette)
            Spacer(Modifier.height(12.dp))
            DetectedLine(hint, palette.primary, 17.sp, center = true)
            Text(
                text = L10n.ComputerFocusHint.usageLine(
                    hint.engineTitle,
                    hint.live,
                    hint.idleSeconds,
                ),
                color = palette.primary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1,
            )
            Text(
                text = L10n.ComputerFocusHint.question,
                modifier = Modifier,
                color = palette.primary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = hint.sessionTitle,
                modifier = Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp),
                color = palette.primary,
                fontSize = 13.5.sp,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            hint.attention?.let { attention ->
                Text(
                    text = L10n.ComputerFocusHint.attention(attention),
                    modifier = Modifier.padding(top = 6.dp),
                    color = palette.attention,
                    fontSize = 13.5.sp,
                )
            }
            // The failure text appears only in FAILED; the switch button then shows the retry
            // label and calls onSwitch again.
            if (phase == ComputerFocusConfirm.Phase.FAILED) {
                Text(
                    text = L10n.ComputerFocusHint.switchFailed,
                    modifier = Modifier.padding(top = 12.dp),
                    color = palette.error,
                    fontSize = 13.5.sp,
                    textAlign = TextAlign.Center,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // When disabled, Cancel keeps its fill and only dims its text to the secondary
                // colour.
                Button(
                    onClick = onCancel,
                    enabled = !switching,
                    modifier = Modifier.weight(1f).height(46.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = palette.neutralFill,
                        contentColor = palette.primary,
                        disabledContainerColor = palette.neutralFill,
                        disabledContentColor = palette.secondary,
                    ),
                    elevation = null,
                ) {
                    Text(L10n.Common.cancel, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
                }
                // When disabled, the switch button keeps white text on the accent fill at 60%
                // alpha.
                Button(
                    onClick = onSwitch,
                    enabled = !switching,
                    modifier = Modifier.weight(1f).height(46.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = palette.accentFill,
                        contentColor = Color.White,
                        disabledContainerColor = palette.accentFill.copy(alpha = 0.60f),
                        disabledContentColor = Color.White,
                    ),
                    elevation = null,
                ) {
                    // The else branch covers ASKING, the default phase of a new confirmation.
                    val label = when (phase) {
                        ComputerFocusConfirm.Phase.SWITCHING -> L10n.ComputerFocusHint.switching
                        ComputerFocusConfirm.Phase.FAILED -> L10n.ComputerFocusHint.retry
                        else -> L10n.ComputerFocusHint.switchAction
                    }
                    Text(label, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
            }
        }
    }
}
