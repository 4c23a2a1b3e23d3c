package com.belmevo.app.ui.cursor

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.launch

/** Unsent composer text per draft key; it outlives the composer so switching sessions keeps drafts. */
private val cursorDrafts = mutableStateMapOf<List<String>, String>()

/**
 * Cursor prompt composer: text, up to [CursorComposerAttachmentPolicy.LIMIT] images, the model for
 * a new task and send. [onSend] gets the prompt and the attachment tokens (content URIs or stored
 * pending files) and returns whether the send was taken.
 */
@Composable
internal fun CursorComposer(
    enabled: Boolean,
    placeholder: String,
    models: List<CursorOfficialModel>,
    restoredAttachments: List<String>,
    selectedModelId: String,
    restore: CursorComposerRestore?,
    onSelectModel: (String) -> Unit,
    onRestoreConsumed: (CursorComposerRestore) -> Unit,
    onSend: suspend (String, List<String>) -> Boolean,
    draftKey: String,
) {
    val key = remember(draftKey) { listOf("cursor", draftKey) }
    val text = remember(key) { mutableStateOf(cursorDrafts[key].orEmpty()) }
    val attachments = remember(key) { mutableStateOf(restoredAttachments) }
    var sending by remember { mutableStateOf(false) }
    var pickingModel by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    DisposableEffect(key) { DraftSaveOnDispose(cursorDrafts, key, text) }
    // A discarded send comes back into the composer once.
    LaunchedEffect(restore) {
        val back = restore ?: return@LaunchedEffect
        text.value = back.text
        attachments.value = CursorComposerAttachmentPolicy.merge(attachments.value, back.attachments)
        onRestoreConsumed(back)
    }
    val pickImages = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(CursorComposerAttachmentPolicy.LIMIT),
    ) { uris: List<Uri> ->
        attachments.value = CursorComposerAttachmentPolicy.merge(attachments.value, uris.map(Uri::toString))
    }
    val count = attachments.value.size
    val canSend = enabled && !sending && (text.value.isNotBlank() || count > 0) &&
        CursorComposerAttachmentPolicy.canSend(count)
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        attachments.value.forEach { token ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(CursorComposerAttachmentPolicy.label(token), Modifier.weight(1f), color = QuanemexColors.textSecondary, fontSize = 13.sp)
                IconButton(onClick = { attachments.value = attachments.value - token }) { Icon(LucideIcons.X, L10n.cancel) }
            }
        }
        CursorComposerAttachmentPolicy.blockMessage(count, L10n.isZh())?.let {
            Text(it, color = QuanemexColors.textSecondary, fontSize = 12.sp)
        }
        if (models.isNotEmpty()) {
            TextButton(onClick = { pickingModel = true }) {
                Text(models.firstOrNull { it.id == selectedModelId }?.label ?: selectedModelId, color = QuanemexColors.textSecondary)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, enabled = enabled) {
                Icon(LucideIcons.plus, null)
            }
            TextField(
                value = text.value,
                onValueChange = { text.value = it },
                enabled = enabled,
                placeholder = { Text(placeholder) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(18.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = QuanemexColors.surface,
                    unfocusedContainerColor = QuanemexColors.surface,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            IconButton(
                onClick = {
                    val prompt = text.value
                    val pending = attachments.value
                    // The sending session's draft is cleared only when the send is taken.
                    cursorDrafts[key] = prompt
                    sending = true
                    scope.launch {
                        try {
                            sendPendingAttachments(onSend, prompt, pending, cursorDrafts, key, attachments)
                            if (key !in cursorDrafts) text.value = ""
                        } finally {
                            sending = false
                        }
                    }
                },
                enabled = canSend,
            ) { Icon(LucideIcons.arrowUp, L10n.send) }
        }
    }
    if (pickingModel) {
        CursorModelPickerSheet(
            models = models,
            selectedId = selectedModelId,
            onPick = { onSelectModel(it); pickingModel = false },
            onDismiss = { pickingModel = false },
        )
    }
}
