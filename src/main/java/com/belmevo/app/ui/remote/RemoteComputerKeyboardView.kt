/*
 * Renders an on-screen computer keyboard that reports each key press through onKey as a key code
 * plus a meta-state value. It also renders the header that switches between keyboard surfaces and
 * hosts the optional dictation and paste controls. The keyboard keeps one RemoteKeyboardChord in
 * Compose state. The combo toggle and the modifier keys replace that chord, and every key press
 * reads flags from it and then swaps in its consumed form. The header is stateless: the caller
 * supplies the selected surface and receives taps through callbacks, and RemoteFitsHorizontally
 * decides whether the dictation control can show its title.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.util.L10n

/**
 * Palette shared by the keyboard and the header. keyAccent marks every active state: combo mode,
 * selected modifiers, the current surface tab and listening dictation. keySelected fills only
 * selected modifier keys.
 */
private val keyboardInk = Color(0.07f, 0.07f, 0.08f)
private val keyFill = Color(0.18f, 0.18f, 0.19f)
private val keySelected = Color(0.22f, 0.32f, 0.48f)
private val keyAccent = Color(0.35f, 0.62f, 1f)

@Composable
fun RemoteComputerKeyboardView(
    enabled: Boolean,
    onKey: (keyCode: Int, metaState: Int) -> Unit,
    modifier: Modifier = Modifier,
    platform: RemoteTargetPlatform = RemoteTargetPlatform.Unknown
) {
    // The chord is the only mutable input state. Each handler below swaps in a new chord value
    // rather than changing fields, and the recomposition that follows refreshes the highlights.
    var chord by remember { mutableStateOf(RemoteKeyboardChord()) }
    val pager = rememberPagerState(pageCount = { 2 })

    // Resets to an empty chord on first composition and again whenever enabled or platform
    // changes, so modifiers latched under one platform's modifier set do not carry over to
    // another.
    LaunchedEffect(enabled, platform) {
        chord = RemoteKeyboardChord()
    }

    BoxWithConstraints(
        modifier = modifier.background(keyboardInk)
    ) {
        // With maxHeight 400dp (not compact) the key height is (400 - 40 - 16 - 38 - 28) / 5 =
        // 55.6dp, clamped to 44dp. With 300dp (compact) it is (300 - 32 - 8 - 38 - 16) / 5 =
        // 41.2dp, which is kept.
        val compact = maxHeight < 342.dp
        val topRowHeight = if (compact) 32.dp else 40.dp
        val topRowVerticalPadding = if (compact) 4.dp else 8.dp
        val keyGap = if (compact) 4.dp else 7.dp
        // Spread the space left under the top row and page indicator over five key rows.
        val keyHeight = ((maxHeight - topRowHeight - topRowVerticalPadding * 2 - 38.dp - keyGap * 4) / 5)
            .coerceIn(32.dp, 44.dp)
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = topRowVerticalPadding),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tapping the label and its checkbox icon toggles combo mode on the chord. The row
                // is tappable only while enabled.
                Row(
                    modifier = Modifier
                        .height(topRowHeight)
                        .clickable(enabled = enabled) { chord = chord.toggleCombo() },
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = if (chord.combo) LucideIcons.squareCheck else LucideIcons.square,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (chord.combo) keyAccent else Color.White.copy(alpha = 0.7f)
                    )
                    Text(
                        text = if (L10n.isZh) "组合键模式" else "Combo keys",
                        color = if (chord.combo) keyAccent else Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                // Each modifier key shares the width left after the combo toggle equally. A key
                // shows as selected when its bit is set in the chord's modifier mask, because
                // infix and binds tighter than != here.
                RemoteComputerKeyboard.modifiers(platform).forEach { mod ->
                    val selected = chord.modifiers and mod.modifier != 0
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(topRowHeight)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (selected) keySelected else keyFill)
                            .border(
                                1.5.dp,
                                if (selected) keyAccent else Color.Transparent,
                                RoundedCornerShape(10.dp)
                            )
                            .clickable(enabled = enabled) {
                                // Flips only this modifier's bit. The key code is sent later,
                                // together with the whole mask, by a regular key press.
                                chord = chord.toggleModifier(mod.modifier)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = mod.label,
                            color = if (selected) keyAccent else Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1
                        )
                    }
                }
            }

            // The pager fills the height left under the top row. The page dots are overlaid at the
            // bottom of this same Box, so they do not take space from the keys.
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                HorizontalPager(
                    state = pager,
                    modifier = Modifier.fillMaxSize()
                ) { page ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(bottom = 28.dp)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 10.dp)
                            .padding(bottom = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(keyGap)
                    ) {
                        // Page 0 always shows the fixed letter rows. Page 1 asks for the function
                        // rows of the current platform.
                        val rows = if (page == 0) RemoteComputerKeyboard.letters else RemoteComputerKeyboard.functions(platform)
                        rows.forEach { row ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                row.forEach { key ->
                                    if (key.label.isEmpty()) {
                                        // A key with an empty label becomes a blank gap of the
                                        // same weight and height, which keeps columns lined up
                                        // across rows of different lengths.
                                        Spacer(Modifier.weight(1f).height(keyHeight))
                                    } else {
                                        Column(
                                            modifier = Modifier
                                                .weight(1f)
                                                .height(keyHeight)
                                                .clip(RoundedCornerShape(10.dp))
                                                .background(keyFill)
                                                .clickable(enabled = enabled) {
                                                    // The meta state is taken from the chord before it
                                                    // is consumed, so this press carries the modifiers
                                                    // that were active when it was tapped.
                                                    onKey(key.code, chord.flags(key))
                                                    chord = chord.consume()
                                                },
                                            verticalArrangement = Arrangement.Center,
                                            horizontalAlignment = Alignment.CenterHorizontally
                                        ) {
                                            // An optional shifted legend is drawn small and dimmed
                                            // above the main label.
                                            key.shifted?.let {
                                                Text(
                                                    text = it,
                                                    color = Color.White.copy(alpha = 0.45f),
                                                    fontSize = 10.sp,
                                                    fontWeight = FontWeight.Medium
                                                )
                                            }
                                            // Labels longer than three characters drop from 17sp
                                            // to 13sp so they fit on one line within the key
                                            // width.
                                            Text(
                                                text = key.label,
                                                color = Color.White,
                                                fontSize = if (key.label.length > 3) 13.sp else 17.sp,
                                                fontWeight = FontWeight.Medium,
                                                maxLines = 1
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Draws one dot per page. The count must match the pageCount of 2 given to
                    // rememberPagerState, and the dot for the current page is opaque.
                    repeat(2) { index ->
                        Box(
                            Modifier
                                .size(6.dp)
                                .background(
                                    Color.White.copy(alpha = if (pager.currentPage == index) 1f else 0.28f),
                                    CircleShape
                                )
                        )
                    }
                }
            }
        }
    }
}

/**
 * The IME surface gets the same title on every platform. In Chinese every non-IME surface shares
 * one title. Otherwise the platform string picks the title: for example, a string that
 * RemoteTargetPlatform.from maps to Windows yields "PC Keyboard".
 */
fun remoteKeyboardTitle(
    surface: RemoteKeyboardSurface,
    platform: String?,
    chinese: Boolean = L10n.isZh
): String = if (surface == RemoteKeyboardSurface.Ime) {
    if (chinese) "输入法" else "IME"
} else if (chinese) {
    "电脑键盘"
} else when (RemoteTargetPlatform.from(platform)) {
    RemoteTargetPlatform.MacOS -> "Mac Keyboard"
    RemoteTargetPlatform.Windows -> "PC Keyboard"
    RemoteTargetPlatform.Unknown -> "Keyboard"
}

@Composable
fun RemoteKeyboardHeader(
    surface: RemoteKeyboardSurface,
    onSurface: (RemoteKeyboardSurface) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    onPaste: (() -> Unit)? = null,
    pasteBusy: Boolean = false,
    dictation: RemoteDictationHeaderAction? = null,
    platform: String? = null
) {
    // Surface tabs sit on the left, the controls Box takes the remaining width, and the close
    // button sits at the far end.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(keyboardInk)
            .padding(horizontal = 20.dp)
            .padding(top = 10.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Renders one tab per surface. The tab whose item equals surface gets accent text and an
        // accent underline. Tabs are not gated by any enabled flag and only report the tapped item
        // through onSurface.
        RemoteKeyboardSurface.entries.forEach { item ->
            Column(
                modifier = Modifier
                    .width(IntrinsicSize.Min)
                    .widthIn(min = 44.dp)
                    .clickable { onSurface(item) },
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = remoteKeyboardTitle(item, platform),
                    color = if (surface == item) keyAccent else Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(if (surface == item) keyAccent else Color.Transparent)
                )
            }
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            // The same control row is built in titled and untitled forms. The flag only changes
            // whether the dictation control shows its text.
            val controls: @Composable (Boolean) -> Unit = { showsTitle ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    dictation?.let { RemoteDictationControl(action = it, showsTitle = showsTitle) }
                    onPaste?.let { RemotePasteChip(busy = pasteBusy, onPaste = it) }
                }
            }
            // Without dictation, only the paste chip can appear, so no width check is needed.
            if (dictation == null) {
                controls(false)
            } else {
                RemoteFitsHorizontally(
                    full = { controls(true) },
                    compact = { controls(false) }
                )
            }
        }
        IconButton(
            onClick = onClose,
            modifier = Modifier.size(36.dp),
            content = ComposableSingletonsRemoteComputerKeyboardView.closeIcon,
        )
    }
}

// Shows the full content when it fits the available width, otherwise the compact one.
@Composable
private fun RemoteFitsHorizontally(
    full: @Composable () -> Unit,
    compact: @Composable () -> Unit
) {
    // Example: with maxWidth 200px and a natural full width of 240px, the compact content is
    // placed instead.
    SubcomposeLayout { constraints ->
        val looseConstraints = constraints.copy(minWidth = 0)
        // Measures the full content with unbounded constraints to get its natural width,
        // independent of the incoming limits.
        val fullWidth = subcompose("full", full)
            .maxOfOrNull { it.measure(Constraints()).width }
            ?: 0
        val placeables = if (fullWidth <= constraints.maxWidth) {
            // The full content is composed again under a separate slot id, because
            // SubcomposeLayout does not allow one slot id to be subcomposed twice in a single
            // measure pass. The minimum width is dropped so children keep their own width.
            subcompose("full-placed", full).map { it.measure(looseConstraints) }
        } else {
            subcompose("compact", compact).map { it.measure(looseConstraints) }
        }
        // The layout is as wide and tall as its largest child, and each child is centred
        // vertically within that height.
        val width = placeables.maxOfOrNull { it.width } ?: 0
        val height = placeables.maxOfOrNull { it.height } ?: 0
        layout(width, height) {
            placeables.forEach { placeable ->
                placeable.placeRelative(0, (height - placeable.height) / 2)
            }
        }
    }
}

@Composable
private fun RemoteDictationControl(
    action: RemoteDictationHeaderAction,
    showsTitle: Boolean
) {
    // pointerInput(Unit) is never restarted, so the gesture loop reads the action through this
    // updated state to see its current value rather than the one captured at first composition.
    val updatedAction = rememberUpdatedState(action)
    val haptic = LocalHapticFeedback.current
    val holdToTalk = L10n.RemoteDictation.holdToTalk
    val holdHint = L10n.RemoteDictation.holdHint
    Row(
        modifier = Modifier
            .heightIn(min = 36.dp)
            .widthIn(min = 36.dp)
            .clip(CircleShape)
            .background(if (action.listening) keyAccent else keyFill)
            .alpha(if (action.enabled || action.listening) 1f else 0.45f)
            .pointerInput(Unit) {
                // Hands each gesture, from first touch to release, to remoteDictationPress
                // together with the haptic handle.
                awaitEachGesture {
                    remoteDictationPress(haptic, updatedAction)
                }
            }
            .clearAndSetSemantics {
                contentDescription = holdToTalk
                stateDescription = holdHint
                role = Role.Button
            }
            .padding(horizontal = if (showsTitle) 12.dp else 0.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = if (action.listening) LucideIcons.audioLines else LucideIcons.mic,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = Color.White
        )
        if (showsTitle) {
            Text(
                text = holdToTalk,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
        }
    }
}

@Composable
private fun RemotePasteChip(
    busy: Boolean,
    onPaste: () -> Unit
) {
    // One localized string serves both as the visible label and as the accessibility description.
    val contentDescription = L10n.remoteClipboardPaste
    Row(
        modifier = Modifier
            .height(32.dp)
            .clip(CircleShape)
            .background(keyFill)
            .clickable(enabled = !busy, onClick = onPaste)
            .semantics(mergeDescendants = false) {
                this.contentDescription = contentDescription
            }
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = LucideIcons.clipboardPaste,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Color.White.copy(alpha = if (busy) 0.45f else 0.86f)
        )
        Text(
            text = contentDescription,
            color = Color.White.copy(alpha = if (busy) 0.45f else 1f),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
