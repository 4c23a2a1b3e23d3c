/*
 * Renders the voice-recording history as a settings pane, with a second mode for picking words out
 * of transcripts. VoiceHistoryPane collects the view model's state flows and groups consecutive
 * recordings by a mode key through groupByMode. It draws one header per group, then an EntryRow
 * per recording, and each row sends play, re-transcribe and delete actions back to the view model
 * by recording id. In word-selection mode the rows become DictionaryWordSelector, a TextView
 * inside AndroidView that turns horizontal drags into words for onAddWord. The caller owns the
 * selected-word list and the confirm and cancel handling, and the selected words are highlighted
 * wherever they occur.
 */
package com.belmevo.app.ui.settings

import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.data.model.VoiceRecording
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import com.belmevo.app.voice.LiveVoiceHistoryPolicy
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The only local state is the recover dialog flag. The caller must pass an updated selectedWords
 * after each onAddWord, or the header count, the confirm button and the highlights will not
 * change.
 */
@Composable
fun VoiceHistoryPane(
    modifier: Modifier = Modifier,
    isWordSelectionMode: Boolean = false,
    selectedWords: List<String> = emptyList(),
    onAddWord: (String) -> Unit = {},
    onConfirm: () -> Unit = {},
    onCancel: () -> Unit = {},
    viewModel: VoiceHistoryViewModel = hiltViewModel()
) {
    val entries by viewModel.entries.collectAsState()
    val playingId by viewModel.playingId.collectAsState()
    val error by viewModel.error.collectAsState()
    val loaded by viewModel.loaded.collectAsState()
    // These maps are keyed by recording id, and a recording without an entry passes null to
    // EntryRow, which then hides that indicator.
    val syncStatuses by viewModel.syncStatuses.collectAsState()
    val liveInputSources by viewModel.liveInputSources.collectAsState()
    val entrySources by viewModel.entrySources.collectAsState()
    val dictationSurfaces by viewModel.dictationSurfaces.collectAsState()
    // Collected so the pane recomposes when the app language changes
    val langVersion by L10n.languageFlow.collectAsState()

    // The flag uses plain remember, so the dialog is not restored if the activity is recreated.
    var showDialog by remember { mutableStateOf(false) }

    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    viewModel.recoverLegacy()
                }) { Text(L10n.voiceHistRecoverLegacy) }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text(L10n.cancel) }
            },
            title = { Text(L10n.voiceHistRecoverLegacy) },
            text = { Text(L10n.voiceHistLegacyExplanation) }
        )
    }

    // Selection mode shows the selected-word count with an empty subtitle. Otherwise the subtitle
    // shows "—" only while the data is still loading and no entries exist. For example,
    // loaded=false with 3 entries already present shows "3", not "—".
    DictionaryPane(
        title = if (isWordSelectionMode) L10n.dictSelectedCount(selectedWords.size) else L10n.voiceHistTitle,
        subtitle = if (isWordSelectionMode) "" else (if (!loaded && entries.isEmpty()) "—" else "${entries.size}"),
        isEmpty = entries.isEmpty(),
        modifier = modifier,
        headerControls = {
            if (viewModel.hasLegacy()) {
                TextButton(onClick = { showDialog = true }) { Text(L10n.voiceHistRecoverLegacy) }
            }
            error?.let { errorText ->
                Text(
                    text = errorText,
                    color = QuanemexColors.textSecondary,
                    fontSize = 12.sp
                )
                // Retry sits next to the error text, so it appears only while an error is set.
                TextButton(onClick = { viewModel.retry() }) { Text(L10n.retry) }
            }
            if (isWordSelectionMode) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(onClick = onCancel) { Text(L10n.cancel) }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Confirm is disabled and its label greyed while no word is selected, which
                    // keeps an empty confirm from reaching the caller.
                    TextButton(
                        onClick = onConfirm,
                        enabled = selectedWords.isNotEmpty()
                    ) {
                        Text(L10n.dictConfirmAdd, color = if (selectedWords.isNotEmpty()) QuanemexColors.brand else QuanemexColors.textTertiary)
                    }
                }
            }
        }
    ) {
        if (entries.isEmpty()) {
            // Before the first load completes, an empty list shows the error if there is one,
            // otherwise the loading text. The placeholder appears only once loading has finished
            // with nothing to show.
            if (!loaded) {
                Text(error ?: L10n.voiceHistLoading, color = QuanemexColors.textSecondary)
            } else {
                EmptyRecordings()
            }
        } else {
            Column {
                // Grouping is recomputed on every recomposition from the current entries and the
                // source map.
                val groups = groupByMode(entries, entrySources)
                groups.forEachIndexed { idx, (mode, groupEntries) ->
                    if (idx > 0) {
                        // Dividers go only between groups and between rows within a group, never
                        // above the first item.
                        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), thickness = 0.5.dp, color = QuanemexColors.divider)
                    }
                    ModeGroupHeader(mode)
                    Spacer(modifier = Modifier.height(4.dp))
                    groupEntries.forEachIndexed { entryIdx, recording ->
                        if (entryIdx > 0) {
                            HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp), thickness = 0.5.dp, color = QuanemexColors.divider)
                        }
                        // Each row's lambdas capture their own recording. A row counts as playing
                        // only when its id matches playingId, so at most one row shows the pause
                        // icon.
                        EntryRow(
                            recording = recording,
                            syncStatus = syncStatuses[recording.id],
                            liveInputSource = liveInputSources[recording.id],
                            dictationSurface = dictationSurfaces[recording.id],
                            isPlaying = playingId == recording.id,
                            isWordSelectionMode = isWordSelectionMode,
                            selectedWords = selectedWords,
                            onAddWord = onAddWord,
                            onPlayToggle = { viewModel.togglePlay(recording) },
                            onReTranscribe = { viewModel.reTranscribe(recording.id) },
                            onDelete = { viewModel.deleteRecording(recording.id) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Placeholder shown after loading finishes with no recordings.
 */
@Composable
private fun EmptyRecordings() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(
            LucideIcons.audioLines, null,
            modifier = Modifier.size(28.dp),
            tint = QuanemexColors.textTertiary.copy(alpha = 0.4f)
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(L10n.voiceHistNoRecordings, color = QuanemexColors.textTertiary, fontSize = 13.sp)
    }
}

/** Groups consecutive entries that share the same mode key, keeping their order. */
private fun groupByMode(entries: List<VoiceRecording>, sources: Map<String, String>): List<Pair<String, List<VoiceRecording>>> {
    // Only adjacent recordings merge. Keys A, A, B, A give three groups, [A, A], [B] and [A], so
    // one mode can appear under more than one header. The key comes from
    // LiveVoiceHistoryPolicy.groupKey, using the recording's source entry (possibly null) and its
    // connectionMode.
    val groups = mutableListOf<Pair<String, MutableList<VoiceRecording>>>()
    entries.forEach { recording ->
        val mode = LiveVoiceHistoryPolicy.groupKey(sources[recording.id], recording.connectionMode)
        val last = groups.lastOrNull()
        if (last != null && last.first == mode) {
            last.second.add(recording)
        } else {
            groups.add(mode to mutableListOf(recording))
        }
    }
    // Returns read-only copies so callers cannot change the lists built here.
    return groups.map { it.first to it.second.toList() }
}

/** Display label for a mode group. */
private fun modeLabel(mode: String): String = when (mode) {
    "grokbuild", "grok" -> L10n.grokTitle
    "cursor" -> L10n.cursorTitle
    "dictation" -> L10n.historyDictation
    "myhermes" -> L10n.modeMyHermes
    "myopenclaw" -> L10n.modeMyOpenClaw
    "dsh" -> "DeepSeek Harness"
    "codex" -> L10n.codexTitle
    "claudecode" -> L10n.ccTitle
    else -> L10n.modeQuanemexAI
}

/** Accent color for a mode group. */
private fun modeColor(mode: String): Color = when (mode) {
    "grokbuild", "cursor", "grok" -> QuanemexColors.textPrimary
    "dictation" -> QuanemexColors.textSecondary
    "myhermes" -> Color(0xFFBF5AF2)
    "myopenclaw" -> QuanemexColors.textPrimary
    "dsh" -> Color(0xFF4D6BFE)
    "codex" -> QuanemexColors.textPrimary
    "claudecode" -> QuanemexColors.accent
    else -> QuanemexColors.success
}

/**
 * Chip with the mode color at 10% alpha as its background, plus a small solid dot and the label.
 * Keys not listed in modeLabel and modeColor fall back to the default label and color.
 */
@Composable
private fun ModeGroupHeader(mode: String) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(modeColor(mode).copy(alpha = 0.1f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(6.dp).clip(RoundedCornerShape(3.dp)).background(modeColor(mode))
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = modeLabel(mode),
            color = modeColor(mode),
            fontSize = 11.sp,
            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
        )
    }
}

/**
 * Renders one recording. It turns the callbacks from VoiceHistoryPane into tap targets and shows
 * optional sync, source and send indicators above the transcript.
 */
@Composable
private fun EntryRow(
    recording: VoiceRecording,
    syncStatus: String?,
    liveInputSource: String?,
    dictationSurface: String?,
    isPlaying: Boolean,
    isWordSelectionMode: Boolean,
    selectedWords: List<String>,
    onAddWord: (String) -> Unit,
    onPlayToggle: () -> Unit,
    onReTranscribe: () -> Unit,
    onDelete: () -> Unit
) {
    val clipboard = LocalClipboardManager.current

    // Selection mode returns early, so these rows have no time, actions or indicators, only the
    // selectable transcript.
    if (isWordSelectionMode) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (recording.transcript.isNotEmpty()) {
                DictionaryWordSelector(
                    text = recording.transcript,
                    selectedWords = selectedWords,
                    onAddWord = onAddWord
                )
            } else {
                Text(L10n.voiceHistNoTranscript, color = QuanemexColors.textTertiary, fontSize = 12.sp)
            }
        }
        return
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Top row: time, action icons and source indicators
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Time + duration
            val timeStr = "${relativeTime(recording.timestamp)} • ${formatDuration(recording.durationMs)}"
            // weight(1f) lets the time text take the leftover width and ellipsize, so the action
            // icons to its right are never pushed off the row.
            Text(
                text = timeStr,
                modifier = Modifier.weight(1f).padding(end = 8.dp),
                color = QuanemexColors.textTertiary,
                fontSize = 11.sp,
                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // Actions: play / re-transcribe / copy / delete
            Icon(
                if (isPlaying) LucideIcons.pause else LucideIcons.play,
                L10n.play,
                Modifier.clickable { onPlayToggle() }.size(18.dp),
                tint = QuanemexColors.textTertiary
            )
            Spacer(modifier = Modifier.width(14.dp))
            // While a transcription is running, a spinner replaces the re-transcribe icon, so the
            // action cannot be started again until it finishes.
            if (recording.isTranscribing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = QuanemexColors.textTertiary,
                    strokeWidth = 1.5.dp
                )
            } else {
                Icon(
                    LucideIcons.rotateCw,
                    null,
                    Modifier.clickable { onReTranscribe() }.size(16.dp),
                    tint = QuanemexColors.textTertiary
                )
            }
            Spacer(modifier = Modifier.width(14.dp))
            val hasTranscript = recording.transcript.isNotEmpty()
            // Copy is disabled for an empty transcript and dimmed to 30% alpha to show that.
            Icon(
                LucideIcons.copy,
                null,
                Modifier
                    .clickable(enabled = hasTranscript) { clipboard.setText(AnnotatedString(recording.transcript)) }
                    .size(15.dp),
                tint = QuanemexColors.textTertiary.copy(alpha = if (hasTranscript) 1f else 0.3f)
            )
            Spacer(modifier = Modifier.width(14.dp))
            // The accessibility label is picked directly from L10n.isZh rather than from a shared
            // string resource.
            Icon(
                LucideIcons.trash2,
                if (L10n.isZh) "删除" else "Delete",
                Modifier.clickable { onDelete() }.size(15.dp),
                tint = QuanemexColors.textTertiary
            )

            // ASR source indicator
            if (liveInputSource != null) {
                // A live-input badge takes priority over send status. Only the values "sent" and
                // "failed" draw an icon, and any other sendStatus draws nothing.
                Spacer(modifier = Modifier.width(10.dp))
                LiveInputBadge(liveInputSource, dictationSurface)
            } else {
                when (recording.sendStatus) {
                    "sent" -> {
                        Spacer(modifier = Modifier.width(10.dp))
                        Icon(LucideIcons.circleCheck, null, Modifier.size(14.dp), tint = QuanemexColors.success)
                    }
                    "failed" -> {
                        Spacer(modifier = Modifier.width(10.dp))
                        Icon(LucideIcons.circleAlert, null, Modifier.size(14.dp), tint = QuanemexColors.error)
                    }
                }
            }
            // An extra phone icon marks recordings whose sttSource equals this exact string.
            if (recording.sttSource == "apple") {
                Spacer(modifier = Modifier.width(8.dp))
                Icon(LucideIcons.smartphone, null, Modifier.size(12.dp), tint = Color(0xFFFF9500))
            }
        }

        Spacer(modifier = Modifier.height(4.dp))

        // Sync status
        syncStatus?.let {
            // The sync status text, when present, sits between the top row and the transcript.
            Text(text = it, color = QuanemexColors.textSecondary, fontSize = 12.sp)
        }

        // Transcript
        if (recording.transcript.isNotEmpty()) {
            Text(
                text = recording.transcript,
                color = QuanemexColors.textPrimary,
                fontSize = 14.sp
            )
        } else {
            Text(L10n.voiceHistNoTranscript, color = QuanemexColors.textTertiary, fontSize = 12.sp)
        }
    }
}

/**
 * Uses whole seconds with integer division. For example, 5400 s gives "1h ago" and 90000 s gives
 * "1d ago". A timestamp in the future gives a negative diff, which falls into "just now". The
 * strings are fixed English and do not go through L10n.
 */
private fun relativeTime(timestampMs: Long): String {
    val diff = (System.currentTimeMillis() - timestampMs) / 1000
    return when {
        diff < 60 -> "just now"
        diff < 3600 -> "${diff / 60}m ago"
        diff < 86400 -> "${diff / 3600}h ago"
        else -> "${diff / 86400}d ago"
    }
}

private fun formatDuration(durationMs: Long): String {
    // Truncates to whole seconds and does not cap minutes. For example, 125400 ms becomes 125 s
    // and shows "02:05", and 3725000 ms shows "62:05".
    val durationSec = (durationMs / 1000).toInt()
    val mins = durationSec / 60
    val secs = durationSec % 60
    return "%02d:%02d".format(mins, secs)
}

/** Word selector using an AndroidView TextView for drag-based word selection. */
@Composable
private fun DictionaryWordSelector(
    text: String,
    selectedWords: List<String>,
    onAddWord: (String) -> Unit
) {
    // The text color is read once here and applied only in the factory when the TextView is
    // created. The highlight is a partly transparent ARGB value used for the word spans.
    val textColor = QuanemexColors.textPrimary.toArgb()
    val highlightColor = android.graphics.Color.argb(115, 255, 214, 0)
    // The touch listener is installed once in the factory, so it calls the latest onAddWord
    // through this updated state rather than the first lambda it captured.
    val updatedAddWord by rememberUpdatedState(onAddWord)

    AndroidView(
        factory = { ctx ->
            TextView(ctx).apply {
                // Turning off native selection and long-press leaves the custom touch listener as
                // the only handler of drags on the text.
                setTextIsSelectable(false)
                isLongClickable = false
                textSize = 14f
                setTextColor(textColor)
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                // Gesture state lives in the listener's closure, one set per TextView, and is
                // reset on each DOWN, UP and CANCEL.
                var downX = 0f
                var downY = 0f
                var horizontalGesture = false
                val touchSlop = ViewConfiguration.get(ctx).scaledTouchSlop
                setOnTouchListener { v, event ->
                    when (event.actionMasked) {
                        // Returning true on DOWN is needed to receive the MOVE and UP events that
                        // follow.
                        MotionEvent.ACTION_DOWN -> {
                            downX = event.x
                            downY = event.y
                            horizontalGesture = false
                            return@setOnTouchListener true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val dx = event.x - downX
                            val dy = event.y - downY
                            // A drag counts as horizontal once |dx| passes the touch slop and
                            // exceeds 1.2 times |dy|. With a slop of 16, dx 30 and dy 20 qualify
                            // because 30 > 24, but dy 26 does not because 31.2 > 30.
                            if (!horizontalGesture && abs(dx) > touchSlop && abs(dx) > abs(dy) * 1.2f) {
                                horizontalGesture = true
                            }
                            if (horizontalGesture) {
                                // While a horizontal drag is in progress, the parent is kept from
                                // intercepting it, so a scroll container does not take over the
                                // selection.
                                v.parent?.requestDisallowInterceptTouchEvent(true)
                            } else if (abs(dy) > touchSlop) {
                                // A mainly vertical move past the slop hands the gesture back to
                                // the parent by allowing interception and returning false, so the
                                // list can scroll.
                                v.parent?.requestDisallowInterceptTouchEvent(false)
                                return@setOnTouchListener false
                            }
                        }
                        MotionEvent.ACTION_UP -> {
                            // Taps and vertical drags select nothing.
                            if (!horizontalGesture) {
                                v.parent?.requestDisallowInterceptTouchEvent(false)
                                return@setOnTouchListener false
                            }
                            val tv = v as TextView
                            val layout = tv.layout
                            val fullText = tv.text?.toString() ?: ""
                            if (layout != null && fullText.isNotEmpty()) {
                                // The line comes only from the UP position's y, so a drag across
                                // lines selects on the line where the finger was lifted. y is
                                // clamped into the layout's height.
                                val lineIndex = layout.getLineForVertical(
                                    (event.y - tv.totalPaddingTop + tv.scrollY)
                                        .toInt().coerceIn(0, layout.height.coerceAtLeast(1) - 1)
                                )
                                // Both x values are shifted into layout coordinates and ordered,
                                // so a right-to-left drag selects the same span as a left-to-right
                                // one. Negative values are clamped to 0.
                                val startX = min(downX, event.x) - tv.totalPaddingLeft + tv.scrollX
                                val endX   = max(downX, event.x) - tv.totalPaddingLeft + tv.scrollX
                                val startOff = layout.getOffsetForHorizontal(lineIndex, startX.coerceAtLeast(0f))
                                val endOff   = layout.getOffsetForHorizontal(lineIndex, endX.coerceAtLeast(0f))
                                val rawStart = min(startOff, endOff)
                                val rawEnd   = max(startOff, endOff)

                                // Requires a non-empty range that starts inside the text, and the
                                // end is clamped to the text length.
                                if (rawEnd > rawStart && rawStart >= 0 && rawStart < fullText.length) {
                                    // Each selection the resolver returns is passed to onAddWord
                                    // as its own call, so one drag can add several entries.
                                    val resolvedSelections = DictionarySelectionResolver.selections(
                                        fullText,
                                        rawStart,
                                        rawEnd.coerceAtMost(fullText.length)
                                    )
                                    // When the resolver returns nothing, the raw dragged substring
                                    // is used after trimming, and a whitespace-only result is
                                    // dropped.
                                    if (resolvedSelections.isEmpty()) {
                                        val selected = fullText.substring(
                                            rawStart,
                                            rawEnd.coerceAtMost(fullText.length)
                                        ).trim()
                                        if (selected.isNotEmpty()) updatedAddWord(selected)
                                    } else {
                                        resolvedSelections.forEach { updatedAddWord(it.text) }
                                    }
                                }
                            }
                            // Clears the gesture and releases the parent so the next touch starts
                            // fresh. Returning true marks the UP as handled.
                            horizontalGesture = false
                            tv.parent?.requestDisallowInterceptTouchEvent(false)
                            return@setOnTouchListener true
                        }
                        MotionEvent.ACTION_CANCEL -> {
                            // A cancelled gesture adds nothing and only resets state.
                            horizontalGesture = false
                            v.parent?.requestDisallowInterceptTouchEvent(false)
                            return@setOnTouchListener true
                        }
                    }
                    // Other actions, MOVE included, are consumed only while the drag is
                    // horizontal.
                    horizontalGesture
                }
            }
        },
        update = { tv ->
            val spannable = SpannableString(text)
            selectedWords.forEach { word ->
                if (word.isEmpty()) return@forEach
                // The spannable is rebuilt from scratch on every update, so words removed from
                // selectedWords lose their highlight. The range's last index is inclusive, hence
                // the +1 for the exclusive span end.
                DictionarySelectionResolver.occurrenceRanges(word, text).forEach { range ->
                    spannable.setSpan(
                        BackgroundColorSpan(highlightColor),
                        range.first,
                        range.last + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            tv.text = spannable
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
    )
}

/**
 * Pill badge with a mic icon. For the "dictation" source, the text comes from
 * LiveVoiceHistoryPolicy using the surface and language, and any other source gets the generic
 * live-input label.
 */
@Composable
private fun LiveInputBadge(source: String, surface: String?) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(QuanemexColors.textTertiary.copy(alpha = 0.12f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(LucideIcons.mic, null, Modifier.size(11.dp), tint = QuanemexColors.textTertiary)
        Spacer(modifier = Modifier.width(3.dp))
        Text(
            text = when (source) {
                "dictation" -> LiveVoiceHistoryPolicy.dictationChipText(surface, L10n.isZh)
                else -> L10n.historyLiveInput
            },
            color = QuanemexColors.textTertiary,
            fontSize = 11.sp,
            maxLines = 1
        )
    }
}
