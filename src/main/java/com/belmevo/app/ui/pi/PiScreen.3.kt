package com.belmevo.app.ui.pi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.belmevo.app.ui.chat.ManagedAgentAttachMenu
import com.belmevo.app.ui.chat.ManagedAgentAttachmentPolicy
import com.belmevo.app.ui.chat.ManagedAgentAttachmentTray
import com.belmevo.app.ui.kimi.KimiDraftScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun PiMessageList(
    column: ColumnScope,
    listState: LazyListState,
    hasEarlier: Boolean,
    store: PiStore,
    expectedKey: String,
    followLatest: MutableState<Boolean>,
    state: State<PiState>,
    rows: MutableState<List<PiPaperRow>>,
) {
    column.run {
        // Dimmed to 0.55 alpha while a session is resuming or the paper is stale, so outdated rows
        // look inactive but stay readable.
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().alpha(
                if (state.value.resumingSessionId == null && !state.value.paperStale) 1f else 0.55f,
            ),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The button is disabled only while loading; after a failure it stays enabled, so a
            // tap retries.
            if (hasEarlier) item("pi-earlier") {
                TextButton(
                    onClick = scoped(store, expectedKey) {
                        // Following is turned off before older rows load, so prepending them does
                        // not pull the view back to the newest row.
                        followLatest.value = false
                        store.loadEarlier(true)
                    },
                    enabled = !state.value.loadingEarlier,
                ) {
                    Text(
                        when {
                            state.value.loadingEarlier -> copy("正在读取…", "Loading…")
                            state.value.earlier.failed -> copy(
                                "较早历史加载失败，点此重试",
                                "Earlier history could not load. Tap to retry.",
                            )
                            else -> copy("更早历史", "Earlier history")
                        },
                    )
                }
            }
            if (rows.value.isEmpty()) item { EmptyPaperNotice() }
            // Row ids serve as list keys and must be unique within rows, because LazyColumn
            // rejects duplicate keys.
            items(
                rows.value,
                key = { row -> row.id },
            ) { row -> PaperRowItem(row, expectedKey) }
        }
    }
}

// Re-enables following the newest rows and scrolls the list back to them.
private fun jumpToLatest(
    coroutine: CoroutineScope,
    followLatest: MutableState<Boolean>,
    listState: LazyListState,
    store: PiStore,
    rows: MutableState<List<PiPaperRow>>,
) {
    // The flag is set before the scroll is launched, so rows that arrive during the scroll are
    // still followed.
    followLatest.value = true
    coroutine.launch {
        scrollToLatest(listState, store, rows)
    }
}

private fun openBrowser(page: MutableState<String>) {
    browse(page)
}

private fun openSessions(store: PiStore, page: MutableState<String>) {
    store.catalog()
    page.value = "sessions"
}

private fun editDraft(store: PiStore, scope: KimiDraftScope, text: String) {
    store.edit(text, scope)
}

private fun sendDraft(store: PiStore) {
    store.send()
}

private fun cancelActiveOperation(store: PiStore, state: State<PiState>) {
    // The cancel names the operation id that is current now; a null id leaves the key out of the
    // payload.
    store.perform(
        "cancel",
        JSONObject().put("expectedOperationId", state.value.activeOperationId),
    )
}

@Composable
private fun AttachMenuSheet(
    store: PiStore,
    scope: KimiDraftScope,
    expanded: Boolean,
    onDismiss: () -> Unit,
) {
    ManagedAgentAttachMenu(
        expanded = expanded,
        onDismiss = onDismiss,
        imageLimit = 8,
        documentMimeTypes = arrayOf("*/*"),
        onImages = { uris ->
            store.attachAll(
                uris,
                scope,
                true,
            )
        },
        onDocuments = { uris -> store.attachAll(uris, scope) },
    )
}

@Composable
private fun AttachmentTray(
    state: State<PiState>,
    selectedAttachment: MutableState<JSONObject?>,
    store: PiStore,
    scope: KimiDraftScope,
) {
    // Chips are built in list order, so a chip index matches the same index in attachments.
    val chips = state.value.attachments.mapIndexed { index, ready ->
        ManagedAgentAttachmentPolicy.chip(
            ready,
            index,
            copy("附件", "Attachment"),
        )
    }
    ManagedAgentAttachmentTray(
        attachments = chips,
        onOpen = { index ->
            state.value.attachments.getOrNull(index)?.let { selectedAttachment.value = it }
        },
        onRemove = { index ->
            store.removeAttachment(index, scope)
        },
    )
}
