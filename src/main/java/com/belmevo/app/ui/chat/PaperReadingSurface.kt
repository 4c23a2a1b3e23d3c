/*
 * Lets a scrolling list of text keep the reader's place. Each ReadingText or ReadingClickableText
 * inside a PaperReadingSurface adds an Ink to the surface's ReadingRegistry, records the ink's
 * window top, and hands each of its text layouts to the registry. Whenever the registry's revision
 * changes and it holds an anchor, the surface finds the matching ink, scrolls so the anchored
 * character's line sits at the saved offset, and then clears the anchor. FollowPaperTail
 * separately keeps the list at its end while following is on.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import kotlin.math.abs

@Composable
fun PaperReadingSurface(
    list: LazyListState,
    following: Boolean,
    content: @Composable () -> Unit,
) {
    FollowPaperTail(list, following)
    // The registry is keyed on the list state, so a new LazyListState gets a fresh registry with
    // no inks and no anchor.
    val registry = remember(list) { ReadingRegistry(list) }
    // This is written on every composition, so the effect below reads the current value after its
    // frame waits.
    registry.following = following
    // Brings the anchored character back to its saved vertical offset once layout has settled.
    LaunchedEffect(registry.revision) {
        val anchor = registry.anchor ?: return@LaunchedEffect
        try {
            // Two frames let items compose, lay out and report their window tops before any of
            // them is measured; without this wait the tops may be stale.
            withFrameNanos {}
            withFrameNanos {}
            // The effect skips while following the tail or while the user scrolls, so the restore
            // doesn't fight either of them; the finally block still clears the anchor.
            if (registry.following || list.isScrollInProgress) return@LaunchedEffect
            val found = findInk(registry, anchor) ?: run {
                // If no placed ink matches, the anchored item is likely off screen. The list jumps
                // to its index, clamped to the last item (or to 0 when empty), waits one frame and
                // searches again.
                list.scrollToItem(
                    anchor.index.coerceIn(0, (list.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)),
                )
                withFrameNanos {}
                findInk(registry, anchor)
            } ?: return@LaunchedEffect
            val layout = found.layout ?: return@LaunchedEffect
            // The character is clamped to the text length, so a shortened text still maps to a
            // valid line.
            val line = layout.getLineForOffset(
                anchor.character.coerceIn(0, layout.layoutInput.text.length),
            )
            // The height is kept at least 1 so the clamp range on the next line is never inverted.
            val viewport = (list.layoutInfo.viewportEndOffset - list.layoutInfo.viewportStartOffset)
                .coerceAtLeast(1)
            val y = anchor.y.coerceIn(0f, (viewport - 1).toFloat())
            // Suppose the ink top is 500, the line top is 40, the surface top is 100 and y is 200.
            // The line is then 440 below the surface, so a delta of 240 scrolls it up to 200.
            list.dispatchRawDelta(found.top!! + layout.getLineTop(line) - registry.top - y)
        } finally {
            // Runs on every exit, including cancellation when the revision changes again, so a
            // spent anchor is never reused.
            registry.anchor = null
        }
    }
    CompositionLocalProvider(LocalReadingRegistry provides registry) {
        // Ink tops minus this window top give offsets relative to the surface.
        Box(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { registry.top = it.positionInWindow().y },
        ) { content() }
    }
}

// Prefers the anchored ink itself; otherwise the placed ink with the same text closest to the anchor's offset.
private fun findInk(
    registry: ReadingRegistry,
    anchor: ReadingRegistry.Anchor,
): ReadingRegistry.Ink? = registry.ink.firstOrNull { it === anchor.ink && it.top != null }
    ?: registry.ink
        .filter { it.text == anchor.ink.text && it.top != null }
        .minByOrNull { abs(it.top!! - registry.top - anchor.y) }

/**
 * Wraps the string and delegates to the AnnotatedString overload.
 */
@Composable
fun ReadingText(
    text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified, fontSize: TextUnit = TextUnit.Unspecified, fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null, fontFamily: FontFamily? = null, letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null, textAlign: TextAlign? = null, lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip, softWrap: Boolean = true, maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1, inlineContent: Map<String, InlineTextContent> = emptyMap(), onTextLayout: (TextLayoutResult) -> Unit = {},
    style: TextStyle = LocalTextStyle.current,
) = ReadingText(AnnotatedString(text), modifier, color, fontSize, fontStyle, fontWeight, fontFamily, letterSpacing, textDecoration, textAlign, lineHeight, overflow, softWrap, maxLines, minLines, inlineContent, onTextLayout, style)

@Composable
fun ReadingText(
    text: AnnotatedString, modifier: Modifier = Modifier, color: Color = Color.Unspecified, fontSize: TextUnit = TextUnit.Unspecified, fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null, fontFamily: FontFamily? = null, letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null, textAlign: TextAlign? = null, lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip, softWrap: Boolean = true, maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1, inlineContent: Map<String, InlineTextContent> = emptyMap(), onTextLayout: (TextLayoutResult) -> Unit = {},
    style: TextStyle = LocalTextStyle.current,
) {
    val registry = LocalReadingRegistry.current
    // A new Ink is created whenever the string changes; the DisposableEffect keyed on it then
    // removes the old one and registers the new one.
    val ink = remember(text.text) { ReadingRegistry.Ink(text.text) }
    DisposableEffect(registry, ink) {
        registry?.ink?.add(ink)
        onDispose { registry?.ink?.remove(ink) }
    }
    // The registry sees each layout before the caller's onTextLayout runs.
    Text(text, modifier.onGloballyPositioned { ink.top = it.positionInWindow().y }, color, fontSize = fontSize, fontStyle = fontStyle, fontWeight = fontWeight, fontFamily = fontFamily, letterSpacing = letterSpacing, textDecoration = textDecoration, textAlign = textAlign, lineHeight = lineHeight, overflow = overflow, softWrap = softWrap, maxLines = maxLines, minLines = minLines, inlineContent = inlineContent, onTextLayout = { registry?.beforeLayout(ink, it); onTextLayout(it) }, style = style)
}

@Composable
fun ReadingClickableText(
    text: AnnotatedString, modifier: Modifier = Modifier, style: TextStyle = TextStyle.Default, onClick: (Int) -> Unit,
) {
    val registry = LocalReadingRegistry.current
    val ink = remember(text.text) { ReadingRegistry.Ink(text.text) }
    DisposableEffect(registry, ink) {
        registry?.ink?.add(ink)
        onDispose { registry?.ink?.remove(ink) }
    }
    // Unlike ReadingText, this takes no caller layout callback.
    ClickableText(
        text, modifier.onGloballyPositioned { ink.top = it.positionInWindow().y }, style,
        onTextLayout = { registry?.beforeLayout(ink, it) }, onClick = onClick,
    )
}

// Keeps the list pinned to its last item while following and the user is not scrolling.
@Composable
fun FollowPaperTail(list: LazyListState, following: Boolean) {
    // The state is re-read after the frame wait, which catches following switching off during that
    // frame.
    val state = rememberUpdatedState(following)
    LaunchedEffect(list, following) {
        if (!following) return@LaunchedEffect
        // Emits whenever the viewport, the end padding, the item count, or the last visible item's
        // key or size changes, so growing content re-triggers the pin.
        snapshotFlow {
            val i = list.layoutInfo
            listOf(i.viewportSize, i.afterContentPadding, i.totalItemsCount, i.visibleItemsInfo.lastOrNull()?.let { it.key to it.size })
        }.collect {
            withFrameNanos {}
            if (!state.value || list.isScrollInProgress || list.layoutInfo.totalItemsCount <= 0) return@collect
            // The oversized offset asks for as far into the last item as the list can scroll,
            // which leaves its bottom in view.
            list.scrollToItem(list.layoutInfo.totalItemsCount - 1, Int.MAX_VALUE)
        }
    }
}

/**
 * Static with a null default, so texts outside a surface register nothing.
 */
private val LocalReadingRegistry = staticCompositionLocalOf<ReadingRegistry?> { null }
