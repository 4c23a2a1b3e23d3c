/*
 * A chat input card in three stacked parts: an optional header slot, a row with the attach button
 * and its menu, the text field and a send or stop button, and below that a row for accessory
 * controls. The only state held here is whether the attach menu is open. The button opens it, and
 * the caller's attachMenu closes it through the onDismiss callback it receives. The caller owns
 * the text through value and onValueChange. The caller also decides, through canInterrupt, whether
 * the trailing button sends or stops.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Composer shared by the managed agents: [header] above the field (attachments), an attach
 * button opening [attachMenu], the text field and a send button that turns into a stop button
 * while the running operation can be interrupted, with the [accessory] controls (voice bar, model
 * and settings) on their own line below, so the field and send keep their width.
 */
@Composable
fun ManagedAgentComposer(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    enabledAttachments: Boolean = true,
    canInterrupt: Boolean = false,
    onInterrupt: () -> Unit = {},
    header: @Composable () -> Unit = {},
    accessory: @Composable () -> Unit = {},
    attachMenu: @Composable (expanded: Boolean, onDismiss: () -> Unit) -> Unit = { _, _ -> },
) {
    // Remembered here, not hoisted. attachMenu sees this flag only as its expanded argument, so it
    // must call the onDismiss it gets, or the menu stays open.
    var menuOpen by remember { mutableStateOf(false) }
    Column(
        modifier
            .fillMaxWidth()
            .background(QuanemexColors.surfaceLight, RoundedCornerShape(22.dp))
            .padding(horizontal = 4.dp, vertical = 4.dp),
    ) {
        // Drawn above the input row. The default lambda draws nothing, so the row sits right under
        // the card's top padding.
        header()
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The Box wraps the button and the menu slot together, so anything attachMenu draws is
            // placed relative to the attach button.
            Box {
                // With enabledAttachments false the button ignores taps, so the menu cannot be
                // opened from here.
                IconButton(onClick = { menuOpen = true }, enabled = enabledAttachments, modifier = Modifier.size(36.dp)) {
                    Icon(LucideIcons.plus, contentDescription = L10n.chatAttach)
                }
                // The dismiss lambda is the only path back to false. Both an item choice and an
                // outside tap have to go through it.
                attachMenu(menuOpen) { menuOpen = false }
            }
            // weight(1f) gives the field all the width the two 36 dp buttons leave. This is why
            // the accessory controls sit on a row of their own instead of squeezing it.
            Box(Modifier.weight(1f).padding(vertical = 8.dp)) {
                // BasicTextField has no placeholder. The hint is drawn in the same Box, under the
                // field, only while value is empty, and it vanishes with the first character.
                if (value.isEmpty()) Text(placeholder, color = QuanemexColors.textTertiary, fontSize = 16.sp)
                // maxLines = 6 lets the field grow with its text up to six lines; longer text
                // scrolls inside it.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth().conversationKeyboardAware(),
                    textStyle = TextStyle(color = QuanemexColors.textPrimary, fontSize = 16.sp),
                    maxLines = 6,
                    cursorBrush = SolidColor(QuanemexColors.accent),
                )
            }
            // canInterrupt overrides enabled. While it is true the stop button replaces send,
            // whatever enabled says.
            if (canInterrupt) {
                // The stop button has no enabled flag, so it takes taps whenever it is shown.
                IconButton(onClick = onInterrupt, modifier = Modifier.size(36.dp)) {
                    Icon(LucideIcons.square, contentDescription = L10n.stop, tint = QuanemexColors.accent)
                }
            } else {
                // With enabled false the button ignores taps, and its icon switches from the
                // accent to the tertiary colour.
                IconButton(onClick = onSend, enabled = enabled, modifier = Modifier.size(36.dp)) {
                    Icon(LucideIcons.send, contentDescription = L10n.chatSend, tint = if (enabled) QuanemexColors.accent else QuanemexColors.textTertiary)
                }
            }
        }
        // The accessory slot gets this row to itself; the default draws nothing.
        Row(verticalAlignment = Alignment.CenterVertically) { accessory() }
    }
}
