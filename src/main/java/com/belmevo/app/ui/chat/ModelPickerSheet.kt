/*
 * Shows a full-height bottom sheet that lets the user pick a model from a list and highlights the
 * one currently in use. The header echoes the current model id, and each row shows a label, plus
 * the id beneath it when the two differ. Tapping a row hands that row's id to `onSelect`. Closing
 * the sheet is reported through `onDismiss`, so the caller owns both the selection and the sheet's
 * visibility.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.chat.ChatViewModel.PickerOption
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Picking a row only calls `onSelect`; the sheet never calls `onDismiss` on its own after a pick,
 * so the caller must hide it if it should close.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModelPickerSheet(
    models: List<PickerOption>,
    currentModelId: String?,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = QuanemexColors.background,
    ) {
        Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Text(
                L10n.chatModelTitle,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = QuanemexColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(L10n.chatCurrent, Modifier.weight(1f), color = QuanemexColors.textTertiary, fontSize = 10.sp)
                // A null current id shows a dash here. Because row ids are non-null strings, no
                // row then gets the check mark.
                Text(currentModelId ?: "—", color = QuanemexColors.accent, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
            HorizontalDivider(thickness = 0.5.dp, color = QuanemexColors.divider)
            // Caps the list at 420dp, so longer model lists scroll inside the sheet instead of
            // growing it.
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                // Rows are keyed by id, so ids must be unique; Compose's lazy lists throw on
                // duplicate keys.
                items(models, key = { it.id }) { m ->
                    val isCur = m.id == currentModelId
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(m.id) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(m.label, color = QuanemexColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                            // The id is shown as a second line only when it adds information. For
                            // example, label "Fast" with id "m-1" shows both lines, while a label
                            // equal to its id shows once.
                            if (m.label != m.id) {
                                Text(m.id, color = QuanemexColors.textTertiary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                            }
                        }
                        // Only rows whose id equals `currentModelId` get the check.
                        if (isCur) {
                            Icon(LucideIcons.Check, null, modifier = Modifier.size(18.dp), tint = QuanemexColors.brand)
                        }
                    }
                }
            }
        }
    }
}
