/*
 * Renders a share-to-agent panel whose content is picked by the string `state.phase`. It shows a
 * spinner while loading, a notice for the "signin" and "rejected" phases, and otherwise a picker.
 * The picker keeps the typed text in its own saveable state and lists staged files, a text box,
 * and recent and new-session targets. It also has cancel and confirm buttons. Selection is never
 * stored here: rows only report taps through `onSelect`, highlight comes back from
 * `state.selected`, and confirming hands the host just the typed text, so the host must update the
 * state between taps.
 */
package com.belmevo.app.ui.share

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.formatFileSize
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * "Share to Agent" panel: flat `surfaceLight` file cards (vertical, truncated, "· size"),
 * a text field and a target picker on [QuanemexColors.background].
 *
 * Pure presentational Compose over a plain [SharePickerState] — no ViewModel/state machine, so a
 * host can drive it directly.
 */
@Composable
fun ShareToAgentScreen(
    state: SharePickerState,
    onSelect: (ShareTarget) -> Unit,
    onConfirm: (String) -> Unit,
    onCancel: () -> Unit,
    onOpenApp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is chained after `fillMaxSize` and `background`, so caller padding
    // insets the content while the background still covers the whole box.
    Box(
        modifier = Modifier.fillMaxSize().background(QuanemexColors.background).then(modifier),
    ) {
        // Only the three named phases are matched; any other value, including an unknown one,
        // falls through to the picker. A null message becomes an empty string through `orEmpty`.
        // "signin" gets an open-app button and "rejected" gets only cancel.
        when (state.phase) {
            "loading" -> Column(
                Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = QuanemexColors.accent)
                Spacer(Modifier.height(12.dp))
                Text(L10n.ShareToAgent.loading, color = QuanemexColors.textSecondary, fontSize = 14.sp)
            }
            "signin" -> Notice(
                message = state.message.orEmpty(),
                primary = L10n.ShareToAgent.openApp to onOpenApp,
                onCancel = onCancel,
            )
            "rejected" -> Notice(
                message = state.message.orEmpty(),
                primary = null,
                onCancel = onCancel,
            )
            else -> Picker(state, onSelect, onConfirm, onCancel)
        }
    }
}

/**
 * Centred title and message with an optional primary action given as a label/callback pair; cancel
 * is always offered below it.
 */
@Composable
private fun Notice(message: String, primary: Pair<String, () -> Unit>?, onCancel: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(L10n.ShareToAgent.title, color = QuanemexColors.textPrimary, fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        Text(message, color = QuanemexColors.textSecondary, fontSize = 15.sp)
        Spacer(Modifier.height(24.dp))
        // The primary button is skipped when `primary` is null, which is how the "rejected" phase
        // ends up with only the cancel button.
        if (primary != null) {
            Button(onClick = primary.second, colors = ButtonDefaults.buttonColors(
                containerColor = QuanemexColors.accent, contentColor = QuanemexColors.userBubbleText,
            )) { Text(primary.first) }
        }
        TextButton(onClick = onCancel, content = ComposableSingletonsShareToAgentScreen.cancelText)
    }
}

@Composable
private fun Picker(
    state: SharePickerState,
    onSelect: (ShareTarget) -> Unit,
    onConfirm: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // The draft is owned by `Picker`, not by `SharePickerState`, and survives recreation through
    // `rememberSaveable`. The host only sees it when confirm passes it to `onConfirm`.
    var text by rememberSaveable { mutableStateOf("") }
    // `isNotBlank` treats whitespace-only input as empty for the button label, but `onConfirm`
    // still receives that raw text unchanged.
    val hasText = text.isNotBlank()
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(top = 20.dp, bottom = 12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(L10n.ShareToAgent.title, color = QuanemexColors.textPrimary, fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))

        FileHeader(state.files)
        Spacer(Modifier.height(12.dp))

        TextBox(text, onChange = { text = it })

        // `weight(1f)` gives the list whatever height is left after the header, files and text
        // box. This keeps the button row pinned at the bottom, and the list scrolls when targets
        // overflow.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(vertical = 8.dp)) {
            // The recent header and rows are dropped when that list is empty. The new-session
            // header is always emitted, even if `newSession` is empty.
            if (state.lists.recent.isNotEmpty()) {
                item(key = "recent-title", content = ComposableSingletonsShareToAgentScreen.recentSessionsHeader)
                // The "r-" and "n-" prefixes keep keys unique when one id appears in both lists,
                // since LazyColumn rejects duplicate keys. Because highlighting compares only ids,
                // such a target shows as selected in both sections.
                items(state.lists.recent, key = { "r-${it.id}" }) { TargetRow(it, state.selected?.id == it.id, onSelect) }
            }
            item(key = "new-title", content = ComposableSingletonsShareToAgentScreen.newSessionHeader)
            items(state.lists.newSession, key = { "n-${it.id}" }) { TargetRow(it, state.selected?.id == it.id, onSelect) }
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f),
                border = BorderStroke(1.dp, QuanemexColors.divider), content = ComposableSingletonsShareToAgentScreen.pickerCancelText)
            // Confirm is enabled only once a target is selected. The target itself is not passed
            // to `onConfirm`, so the host reads it from its own state.
            Button(
                onClick = { onConfirm(text) },
                enabled = state.selected != null,
                modifier = Modifier.weight(2f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = QuanemexColors.accent,
                    contentColor = QuanemexColors.userBubbleText,
                ),
            ) {
                // The label switches as soon as non-blank text is typed, e.g. "" or "  " gives
                // `addToComposer` and "hi" gives `send`.
                Text(if (hasText) L10n.ShareToAgent.send else L10n.ShareToAgent.addToComposer)
            }
        }
    }
}

/** Vertical stack of flat file cards. */
@Composable
private fun FileHeader(files: List<StagedShareFile>) {
    // With an empty `files` list, this still draws the padded rounded card, just with nothing in
    // it.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.surfaceLight).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (file in files) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // `weight(1f, fill = false)` lets a long name shrink and ellipsize without taking
                // spare width. The size text keeps its full width beside a short name.
                Text(
                    file.name, modifier = Modifier.weight(1f, fill = false),
                    color = QuanemexColors.textPrimary, fontSize = 15.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // When `formatFileSize` returns an empty string, the " · " separator is dropped
                // too, so only the name is shown.
                val size = formatFileSize(file.size)
                Text(
                    if (size.isEmpty()) "" else " · $size",
                    color = QuanemexColors.textTertiary, fontSize = 13.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun TextBox(text: String, onChange: (String) -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.surfaceLight).border(1.dp, QuanemexColors.divider, RoundedCornerShape(12.dp))
            .padding(12.dp),
    ) {
        // The placeholder sits under the field in the same Box. It checks `isEmpty` rather than
        // `isBlank`, so a single typed space already hides it.
        if (text.isEmpty()) {
            Text(L10n.ShareToAgent.placeholder, color = QuanemexColors.textTertiary, fontSize = 15.sp)
        }
        // `maxLines = 4` caps the visible height; longer drafts scroll inside the field rather
        // than pushing the list down.
        BasicTextField(
            value = text,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = QuanemexColors.textPrimary, fontSize = 15.sp),
            cursorBrush = SolidColor(QuanemexColors.accent),
            maxLines = 4,
        )
    }
}

/**
 * Muted 13sp label with extra top padding (16dp) to separate one target section from the one above
 * it.
 */
@Composable
internal fun SectionTitle(title: String) {
    Text(title, color = QuanemexColors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 6.dp))
}

/**
 * Builds a one-line title plus an optional subtitle, then draws a radio-style row whose tap is
 * reported through `onSelect`.
 */
@Composable
internal fun TargetRow(target: ShareTarget, selected: Boolean, onSelect: (ShareTarget) -> Unit) {
    val isSession = target.sessionKey != null
    // A non-session target on an engine other than "main" always shows the engine title and
    // ignores `target.title`. Sessions and "main" targets use `target.title`, falling back to the
    // engine title only when it is blank.
    val title = if (target.engine != "main" && !isSession) {
        ShareToAgentPolicy.engineTitle(target.engine)
    } else {
        target.title.ifBlank { ShareToAgentPolicy.engineTitle(target.engine) }
    }
    // Only sessions get a subtitle: the engine title and device name are joined with " · ".
    // `listOfNotNull` drops a null device name, leaving just the engine title with no separator.
    val subtitle = if (isSession) {
        listOfNotNull(ShareToAgentPolicy.engineTitle(target.engine), target.deviceName).joinToString(" · ")
    } else null

    // The whole row is the tap target. Tapping an already selected row calls `onSelect` again, and
    // nothing here deselects it.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .clickable { onSelect(target) }
            .padding(vertical = 10.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Radio indicator: a 20dp ring, accent-coloured when selected and tertiary otherwise, with
        // a 10dp accent dot drawn inside only when selected.
        Box(
            modifier = Modifier.size(20.dp).clip(CircleShape)
                .border(1.5.dp, if (selected) QuanemexColors.accent else QuanemexColors.textTertiary, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(QuanemexColors.accent))
            }
        }
        Spacer(Modifier.size(12.dp))
        // `weight(1f)` bounds the text column to the width left after the indicator, so long
        // titles and subtitles ellipsize on one line instead of overflowing.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(title, color = QuanemexColors.textPrimary, fontSize = 16.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) {
                Text(subtitle, color = QuanemexColors.textSecondary, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
