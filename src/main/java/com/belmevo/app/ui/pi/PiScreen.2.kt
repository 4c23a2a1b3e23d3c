package com.belmevo.app.ui.pi

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.belmevo.app.ui.components.AccountIdentityBadge
import com.belmevo.app.ui.components.FramedBrandChip
import com.belmevo.app.ui.session.ManagedAgentSessionEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Wraps an action so it only runs while the store is still bound to the given control scope.
private fun scoped(store: PiStore, controlScope: String, action: () -> Unit): () -> Unit = {
    if (store.controlScope == controlScope) {
        action()
    }
}

private fun browse(dialog: MutableState<String>) {
    dialog.value = "folders"
}

private fun readArchive(
    store: PiStore,
    scope: CoroutineScope,
    archiveId: MutableState<String>,
    archive: MutableState<JSONObject>,
    dialog: MutableState<String>,
    localError: MutableState<String>,
    id: String,
    cursor: String? = null
) {
    // The scope is captured before launching so the later checks compare against the scope at
    // request time, not the one at completion.
    val expected = store.controlScope
    scope.launch {
        try {
            val result = store.archive(id, cursor)
            // Ignore the result if the control scope changed while loading.
            if (expected == store.controlScope) {
                archiveId.value = id
                archive.value = result
                dialog.value = "archive"
            }
        } catch (e: Exception) {
            if (expected == store.controlScope) {
                localError.value = copy("历史读取失败", "Could not read history")
            }
        }
    }
}

private fun paperRowKey(row: PiPaperRow): String = row.id

/**
 * Fields are joined with NUL so different rows cannot collide by concatenation: "ab"+"c" and
 * "a"+"bc" give different keys. A missing field contributes an empty string.
 */
private fun sessionRowKey(row: JSONObject): String =
    listOf("sessionId", "ownerEpoch", "sessionEpoch", "sourceId").joinToString("\u0000") { row.optString(it) }

@Composable
private fun PiHeaderLeading(onBrand: () -> Unit) {
    FramedBrandChip(onBrand)
}

@Composable
private fun PiHeaderTrailing(store: PiStore, account: String, onAccount: () -> Unit, controlScope: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Remembered per store so the reconnect lambda is reused across recompositions.
        val reconnect = remember(store) { { store.reconnect() } }
        IconButton(onClick = scoped(store, controlScope, reconnect)) {
            Icon(Icons.Default.Refresh, contentDescription = null)
        }
        AccountIdentityBadge(account, onClick = onAccount)
    }
}

private fun openSessionEntry(
    sessions: Map<String, JSONObject>,
    store: PiStore,
    dialog: MutableState<String>,
    controlScope: String,
    entry: ManagedAgentSessionEntry
) {
    // Entries with no matching session row are silently ignored.
    val row = sessions[entry.id] ?: return
    // The wrapper is invoked at once, so a scope change makes the whole open a no-op.
    scoped(store, controlScope) {
        // Read-only rows are not opened; the session list dialog is shown instead.
        if (row.optBoolean("readOnly")) {
            dialog.value = "sessions"
        } else {
            store.open(row, row.optString("cwd"))
        }
    }()
}

private fun copyContinuation(
    store: PiStore,
    continuation: String,
    clipboard: ClipboardManager,
    copied: MutableState<Boolean>
) {
    // Only copy if the continuation is still the current terminal one.
    if (store.terminalContinuation(store.state.value) == continuation) {
        clipboard.setText(AnnotatedString(continuation))
        copied.value = true
    }
}

private fun deliveryAction(store: PiStore, controlScope: String, status: String, operationId: String) {
    if (store.controlScope == controlScope) {
        // Only a queued delivery can be cancelled, and the cancel carries its operation id. Any
        // other status triggers a reconnect to check whether delivery happened.
        if (status == "queued") {
            store.perform("cancel", JSONObject().put("expectedOperationId", operationId))
        } else {
            store.reconnect()
        }
    }
}

@Composable
private fun RowScope.DeliveryLabel(status: String) {
    Text(
        if (status == "queued") copy("排队中 · 取消", "Queued · Cancel")
        else copy("投递未确认 · 刷新核实", "Delivery unconfirmed · Refresh")
    )
}

@Composable
private fun RowScope.AnswerLabel(request: JSONObject) {
    // The localized default is used only when "title" is absent.
    Text(request.optString("title", copy("回答 Pi", "Answer Pi")))
}
