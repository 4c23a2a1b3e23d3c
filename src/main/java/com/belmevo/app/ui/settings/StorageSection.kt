/*
 * Renders the storage settings page from the state that StorageViewModel emits. The page has a
 * cloud card with a quota bar, one row per file and a clear-all action, then a local cache card
 * with per-file delete. Every delete and clear goes through the view model, and the screen redraws
 * only from the state it gets back. The two clear-all actions first pass through a confirmation
 * dialog held in local remembered flags. Tapping a cloud row sets the preview item, and
 * CloudPreviewDialog then asks the view model for an openable URL before it shows an image or
 * opens the file in a browser.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.SubcomposeAsyncImage
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.launch

/** Storage: the cloud media quota and files (preview, delete one or all) and the local media cache. */
@Composable
fun StorageSection(onBack: () -> Unit, viewModel: StorageViewModel = hiltViewModel()) {
    // Collecting the language flow makes this composable recompose when the language changes, so
    // every L10n string below is read again; the collected value itself is never used.
    L10n.languageFlow.collectAsState()
    val state by viewModel.state.collectAsState()
    val copy = L10n.Storage
    val singletons = `ComposableSingletons$StorageSectionKt`
    // These three flags use plain remember, so they reset if the composable leaves the
    // composition; a non-null preview is what opens the dialog at the bottom.
    var confirmClearLocal by remember { mutableStateOf(false) }
    var confirmClearCloud by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<CloudMediaItem?>(null) }

    SubPageScaffold(copy.title, onBack) {
        // An error only adds a row with a retry button on top; the sections below still render
        // from whatever state is already there.
        state.error?.let { error ->
            CardDark {
                SettingsRow(error, titleColor = QuanemexColors.error, trailing = {
                    TextButton(onClick = storageRefreshAction(viewModel), content = singletons.retryText)
                })
            }
        }

        SectionTitle(copy.cloudStorage)
        CardDark {
            val used = state.usedBytes
            val limit = state.limitBytes
            // The first case to match wins: with both used and limit known, the bar is drawn; a
            // missing quota shows the unavailable text; otherwise the quota is still loading and a
            // spinner shows.
            when {
                used != null && limit != null -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("${formatBytes(used)} / ${formatBytes(limit)}", color = QuanemexColors.textPrimary, fontSize = 15.sp)
                    // The ratio is clamped to 0..1, so an account over its limit draws a full bar;
                    // for example, 3 GB used of 2 GB gives 1.5, which is drawn as 1.
                    LinearProgressIndicator(
                        progress = { (used.toFloat() / limit).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth().height(4.dp),
                        color = QuanemexColors.accent,
                    )
                }
                state.quotaMissing -> SettingsRow(copy.cloudUnavailable)
                else -> Row(Modifier.padding(16.dp)) { SmallProgress() }
            }
            RowDivider()
            // The clear button is replaced by a spinner while a refresh or clear runs, and it is
            // hidden when there are no cloud files; it only opens the confirmation dialog.
            SettingsRow(copy.cloudFiles, copy.cloudDesc, trailing = {
                if (state.refreshing || state.clearing) SmallProgress()
                else if (state.cloud.isNotEmpty()) TextButton(onClick = { confirmClearCloud = true }, content = singletons.clearText)
            })
            // The empty message waits for cloudLoaded, so an empty list before the first load does
            // not claim that there are no files.
            if (state.cloudLoaded && state.cloud.isEmpty()) SettingsRow(copy.noCloudFiles)
            for (item in state.cloud) {
                RowDivider()
                SettingsRow(
                    item.filename,
                    "${formatBytes(item.sizeBytes)} · ${copy.engineLabel(item.instanceType)}",
                    onClick = { preview = item },
                    trailing = {
                        if (item.id in state.deleting) SmallProgress()
                        else IconButton(onClick = { viewModel.deleteCloud(item.id) }, content = singletons.deleteIcon)
                    },
                )
            }
        }

        SectionTitle(copy.localCache)
        CardDark {
            SettingsRow(copy.localFiles, "${copy.localDesc} · ${formatBytes(state.localBytes)}", trailing = {
                if (state.local.isNotEmpty()) TextButton(onClick = { confirmClearLocal = true }, content = singletons.clearText)
            })
            // Unlike the cloud list, the local list has no loaded flag, so an empty local list
            // shows its empty message at once.
            if (state.local.isEmpty()) SettingsRow(copy.noLocalFiles)
            for (entry in state.local) {
                RowDivider()
                SettingsRow(entry.filename, formatBytes(entry.size), trailing = {
                    IconButton(onClick = { viewModel.deleteLocal(entry.id) }, content = singletons.deleteIcon)
                })
            }
        }
    }

    // Each dialog clears its own flag before it calls the view model, so the dialog closes whether
    // or not the clear works.
    if (confirmClearLocal) AlertDialog(
        onDismissRequest = { confirmClearLocal = false },
        title = { Text(copy.clearLocalConfirmTitle) },
        text = { Text(copy.clearLocalConfirmMsg) },
        confirmButton = {
            TextButton(onClick = { confirmClearLocal = false; viewModel.clearLocal() }, content = singletons.clearText)
        },
        dismissButton = { TextButton(onClick = { confirmClearLocal = false }, content = singletons.cancelText) },
    )
    // Confirming calls deleteCloud with no argument; the per-row buttons call the same method with
    // an item id.
    if (confirmClearCloud) AlertDialog(
        onDismissRequest = { confirmClearCloud = false },
        title = { Text(copy.clearCloudConfirmTitle) },
        text = { Text(copy.clearCloudConfirmMsg) },
        confirmButton = {
            TextButton(onClick = { confirmClearCloud = false; viewModel.deleteCloud() }, content = singletons.clearText)
        },
        dismissButton = { TextButton(onClick = { confirmClearCloud = false }, content = singletons.cancelText) },
    )
    // Dismissing sets preview back to null, which takes the dialog out of the composition.
    preview?.let { item -> CloudPreviewDialog(item, viewModel) { preview = null } }
}

/**
 * Shows one cloud file: it resolves an openable URL once per item, draws an inline image only for
 * image MIME types, and offers opening the file through openCloudPreviewFile.
 */
@Composable
private fun CloudPreviewDialog(item: CloudMediaItem, viewModel: StorageViewModel, onDismiss: () -> Unit) {
    val singletons = `ComposableSingletons$StorageSectionKt`
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // These three values are keyed on item, so previewing a different file resets the URL, the
    // failure flag and the retry count.
    var url by remember(item) { mutableStateOf<String?>(null) }
    var failed by remember(item) { mutableStateOf(false) }
    var attempt by remember(item) { mutableStateOf(0) }
    androidx.compose.runtime.LaunchedEffect(item) {
        // runCatching turns any exception from openableUrl into null, which keeps the inline image
        // hidden; the open button resolves the URL again on its own.
        url = runCatching { viewModel.openableUrl(item.url) }.getOrNull()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(item.filename) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val shown = url
                // key(attempt) discards the image subcomposition each time retry increments
                // attempt, so Coil starts a fresh request for the same URL.
                if (item.mimeType.startsWith("image/") && shown != null) androidx.compose.runtime.key(attempt) {
                    SubcomposeAsyncImage(
                        model = shown,
                        contentDescription = item.filename,
                        modifier = Modifier.fillMaxWidth().height(220.dp),
                        loading = singletons.imageLoadingContent,
                        error = { TextButton(onClick = { attempt++ }, content = singletons.imageRetryText) },
                    )
                }
                // Only the open-in-browser button sets failed; a broken inline image shows its own
                // retry button instead.
                if (failed) Text(L10n.Storage.previewFailed, color = QuanemexColors.error, fontSize = 12.sp)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // Each press overwrites failed with the newest result, so a later success
                    // removes an earlier error message.
                    failed = openCloudPreviewFile(uriHandler, viewModel::openableUrl, item).isFailure
                }
            }, content = singletons.openInBrowserText)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = singletons.closeText) },
    )
}

/**
 * Uses binary units, so 1 KB is 1024 bytes. For example, 1536 bytes is 1.5 KB, which %.0f prints
 * as 2 KB; 5,242,880 bytes prints as 5.0 MB; and 1023 bytes stays as 1023 B.
 */
internal fun formatBytes(bytes: Long): String = when {
    bytes >= 1L shl 30 -> String.format("%.1f GB", bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> String.format("%.1f MB", bytes / (1L shl 20).toDouble())
    bytes >= 1L shl 10 -> String.format("%.0f KB", bytes / (1L shl 10).toDouble())
    else -> "$bytes B"
}
