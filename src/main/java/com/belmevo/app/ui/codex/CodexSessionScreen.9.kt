package com.belmevo.app.ui.codex

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors

// Confirm button of the queued-message edit dialog: hands the trimmed text to onSave.
@Composable
private fun codexEditQueuedDialogSaveButton(
    onSave: (String) -> Unit,
    messageState: MutableState<TextFieldValue>,
) {

    // The text is read when the button is clicked, not when the lambda is remembered, so the
    // cached lambda still sends the latest edit even though only onSave is a key.
    TextButton(
        onClick = remember(onSave) { { onSave(messageState.value.text.trim()) } },
    ) {
        Text("Save")
    }
}

@Composable
private fun codexEditQueuedCancelButton(onCancel: () -> Unit) {

    TextButton(
        onClick = onCancel,
    ) {
        Text("Cancel")
    }
}

@Composable
private fun RowScope.codexBannerActionText(
    action: String,
) {

    Text(
        text = action,
        color = QuanemexColors.accent,
        fontSize = 13.sp,
    )
}

// Without a dismiss handler or action label the banner is plain text; otherwise a row
// with the optional action button and the optional dismiss button.
@Composable
private fun CodexBannerRow(
    text: String,
    color: Color,
    onDismiss: (() -> Unit)? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {

    // The plain-text form is smaller (11sp) than the row form (13sp).
    if (onDismiss == null && actionLabel == null) {
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 3.dp),
            color = color,
            fontSize = 11.sp,
        )
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 4.dp, top = 3.dp, bottom = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {

            // Weight 1 gives the text whatever width the buttons leave, so long text wraps instead
            // of pushing the buttons out of the row.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = color,
                fontSize = 13.sp,
            )

            // Both the label and the handler are needed. A label without a handler shows no button
            // but still switches the banner to the row layout.
            if (actionLabel != null && onAction != null) {
                TextButton(onClick = onAction) {

                    codexBannerActionText(action = actionLabel)
                }
            }

            if (onDismiss != null) {

                IconButton(
                    onClick = onDismiss,
                ) {
                    Icon(Icons.Filled.Close, contentDescription = "Dismiss")
                }
            }
        }
    }
}
