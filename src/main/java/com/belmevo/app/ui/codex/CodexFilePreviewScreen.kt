/*
 * Shows a modal bottom sheet that previews a file, directory or archive from an agent session,
 * backed by a view model that lives only while the sheet is composed. The sheet collects the view
 * model's state, and an effect reloads whenever the current path, cwd, engine or session changes.
 * Tapping a directory row replaces the current path, which starts the next load. PreviewBody picks
 * a renderer kind for each preview and routes it to a native image, PDF, media, HTML, markdown,
 * table, text or directory body. Copy, share and open run in coroutines, do their work on
 * Dispatchers.IO, and re-check viewModel.isCurrent so results for a file the user has left are
 * dropped.
 */
package com.belmevo.app.ui.codex

import androidx.compose.material3.ExperimentalMaterial3Api
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.belmevo.app.data.model.CCDirChild
import com.belmevo.app.data.model.CCFilePreview
import com.belmevo.app.ui.chat.MarkdownContent
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * For the "text", "markdown", "html" and "table" renderers this copies the bounded preview text,
 * or file.path when that text is null. For any other renderer it copies resolvedPath, falling back
 * to path. The renderer lookup and the text read both run on Dispatchers.IO. Any failure other
 * than cancellation shows the generic preview error in the status line.
 */
internal suspend fun copyFilePreview(
    viewModel: CodexFilePreviewViewModel,
    file: CCFilePreview,
    clipboard: ClipboardManager,
    actionStatus: MutableState<String>
) {
    try {
        val contentToCopy = withContext(Dispatchers.IO) {
            val renderer = AgentFileRendering.renderer(file.family, file.kind, file.mimeType.orEmpty(), file.name.orEmpty())
            when (renderer) {
                "text", "markdown", "html", "table" ->
                    boundedPreviewText(file).text ?: file.path
                else -> file.resolvedPath ?: file.path
            }
        }
        // While the content was being prepared, the user may have moved to another entry, so a
        // result for the old file is dropped here.
        if (!viewModel.isCurrent(file)) return
        // HTML longer than 200,000 characters is not copied. For example, a 250,000-character page
        // leaves the clipboard untouched and shows a hint to copy a smaller section.
        if (CodexHTMLAttachment.isHTML(file.name ?: file.path) && contentToCopy.length > 200_000) {
            actionStatus.value =
                if (L10n.isZh) "内容较长，请在源码中选择一小段复制" else "Select a shorter section in Source to copy"
            return
        }
        clipboard.setText(AnnotatedString(contentToCopy))
        actionStatus.value = if (L10n.isZh) "已复制" else "Copied"
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        actionStatus.value = L10n.codexFilePreviewError
    }
}

// Prepare the Intent off the main thread, then cross back for startActivity,
// re-checking the request.
internal suspend fun shareFilePreview(
    viewModel: CodexFilePreviewViewModel,
    file: CCFilePreview,
    context: Context,
    actionStatus: MutableState<String>
) {
    try {
        val shareIntent = withContext(Dispatchers.IO) {
            // The lambda reports whether this file is still the current one; agentFileShareIntent
            // receives it together with the context and file.
            agentFileShareIntent(context, file) { viewModel.isCurrent(file) }
        }
        if (!viewModel.isCurrent(file)) return
        // The chooser has no title. A failure here, including no app able to receive the share,
        // falls through to the generic error status.
        context.startActivity(Intent.createChooser(shareIntent, null))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        actionStatus.value = L10n.codexFilePreviewError
    }
}

/**
 * Builds an open intent on Dispatchers.IO and starts it only if the file is still current. Unlike
 * copy and share, both failure branches write the status only while the file is still current, so
 * an error for an abandoned file cannot overwrite the status of the one now shown. A missing
 * handler app gets its own message.
 */
internal suspend fun openFilePreview(
    viewModel: CodexFilePreviewViewModel,
    file: CCFilePreview,
    context: Context,
    actionStatus: MutableState<String>
) {
    try {
        val openIntent = withContext(Dispatchers.IO) {
            agentFileOpenIntent(context, file) { viewModel.isCurrent(file) }
        }
        if (!viewModel.isCurrent(file)) return
        context.startActivity(openIntent)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: ActivityNotFoundException) {
        if (viewModel.isCurrent(file)) actionStatus.value = L10n.agentFilePreviewNoApp
    } catch (_: Exception) {
        if (viewModel.isCurrent(file)) actionStatus.value = L10n.codexFilePreviewError
    }
}

/**
 * Draws one row for a directory or archive entry, with an icon, a name line and a path line, each
 * truncated with an ellipsis. The row is clickable only when it is interactive and the child is
 * not flagged unsafe. The trailing marker appears under exactly the same condition, so a visible
 * marker means a tap will navigate.
 */
@Composable
internal fun DirectoryItem(
    child: CCDirChild,
    interactive: Boolean,
    onOpenChild: (CCDirChild) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = interactive && !child.unsafe, onClick = { onOpenChild(child) })
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The glyph depends only on child.kind: "directory" gets one icon and every other kind
        // gets the other.
        Text(
            if (child.kind == "directory") "\uD83D\uDCC1" else "\uD83D\uDCC4",
            fontSize = 14.sp,
            modifier = Modifier.padding(end = 10.dp)
        )
        // weight(1f) gives the text column the width that is left, so long names are cut off
        // before they push out the trailing marker.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                child.name,
                color = QuanemexColors.textPrimary,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                child.path,
                color = QuanemexColors.textTertiary,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        if (interactive && !child.unsafe) {
            Text("\u203A", color = QuanemexColors.textTertiary, fontSize = 18.sp)
        }
    }
    HorizontalDivider(color = QuanemexColors.divider)
}

/**
 * An "html" preview that has a local file is read whole and decoded strictly as UTF-8. Every other
 * case goes through boundedPreviewText. Any exception, including an oversized file, an invalid
 * byte sequence or an I/O error, becomes a copy of the preview carrying the generic error, and
 * PreviewBody then shows a message.
 */
internal fun loadPreviewText(renderer: String, preview: CCFilePreview): CCFilePreview =
    runCatching {
        if (renderer == "html" && preview.localPath != null) {
            val file = File(preview.localPath)
            // HTML is read whole, so its size is capped at 8 MiB
            require(file.length() <= 8_388_608L)
            preview.copy(text = file.readBytes().decodeToString(throwOnInvalidSequence = true))
        } else {
            boundedPreviewText(preview)
        }
    }.getOrElse {
        preview.copy(error = L10n.codexFilePreviewError)
    }

/**
 * Builds a ViewModelStoreOwner for this composition. It forwards the enclosing owner's factory and
 * creation extras so Hilt can still construct the view model, and falls back to NewInstanceFactory
 * and empty extras. The effect clears the store when the composable leaves, which runs the view
 * model's onCleared.
 */
@Composable
private fun rememberFilePreviewViewModel(): CodexFilePreviewViewModel {
    // checkNotNull throws IllegalStateException if the composition provides no owner.
    val owner = checkNotNull(LocalViewModelStoreOwner.current)
    // A private store so the view model lives only as long as this sheet.
    val scopedOwner = remember(owner) {
        object : ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
            override val viewModelStore = ViewModelStore()
            override val defaultViewModelProviderFactory: ViewModelProvider.Factory
                get() = (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
                    ?: ViewModelProvider.NewInstanceFactory()
            override val defaultViewModelCreationExtras: CreationExtras
                get() = (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
                    ?: CreationExtras.Empty
        }
    }
    DisposableEffect(scopedOwner) {
        onDispose { scopedOwner.viewModelStore.clear() }
    }
    return hiltViewModel(scopedOwner)
}


/**
 * path is only the starting point; cwd, engine and sessionId are passed to every load, and a
 * change to any of them or to path resets currentPath. The view model is closed when this
 * composable is disposed, separately from its store being cleared.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CodexFilePreviewSheet(
    path: String,
    cwd: String?,
    onDismiss: () -> Unit,
    engine: String = "codex",
    sessionId: String,
    viewModel: CodexFilePreviewViewModel = rememberFilePreviewViewModel()
) {
    val state by viewModel.state.collectAsState()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Directory rows replace currentPath in place.
    var currentPath by remember(path, cwd, engine, sessionId) { mutableStateOf(path) }
    var showRefreshConfirm by remember { mutableStateOf(false) }
    // Transient operation feedback; a fresh load replaces any older message.
    val actionStatus = remember(state) { mutableStateOf("") }

    // Changing any key cancels the running effect and starts a normal, non-forced load. A
    // directory tap works this way, because it only reassigns currentPath.
    LaunchedEffect(currentPath, cwd, engine, sessionId) {
        viewModel.load(currentPath, cwd, engine, sessionId)
    }
    // close runs when the sheet leaves the composition or the view model instance changes.
    DisposableEffect(viewModel) {
        onDispose { viewModel.close() }
    }

    // Only Cached and Loaded carry a preview. In Loading and Error the header's copy and share
    // buttons stay disabled, because they are enabled only when the preview is not null.
    val preview = when (val current = state) {
        is CodexFilePreviewState.Cached -> current.preview
        is CodexFilePreviewState.Loaded -> current.preview
        else -> null
    }
    // When there is no preview name, the title falls back to the last path segment. For example,
    // "/repo/src/Main.kt" gives "Main.kt", while "/repo/" has an empty last segment, so the whole
    // path is shown.
    val title = preview?.name?.takeIf { it.isNotEmpty() } ?: currentPath.substringAfterLast('/').ifEmpty { currentPath }
    val subtitle = preview?.resolvedPath ?: currentPath
    val metadata = preview?.let(::metadataText)
    // Pending action feedback takes priority; only when it is empty does the line describe the
    // load state.
    val status = actionStatus.value.ifEmpty { statusText(state) }

    val openDocument: (CCFilePreview) -> Unit = { item ->
        scope.launch { openFilePreview(viewModel, item, context, actionStatus) }
    }
    // Navigation only rewrites currentPath; the LaunchedEffect above does the loading.
    val openEntry: (CCDirChild) -> Unit = { entry -> currentPath = entry.path }
    // This passes the preview to copyFilePreview, which copies preview text for text-like
    // renderers and a path otherwise. With no preview loaded, a tap does nothing.
    val copyPath: () -> Unit = {
        preview?.let {
            scope.launch { copyFilePreview(viewModel, it, clipboard, actionStatus) }
        }
    }
    val sharePreview: () -> Unit = {
        preview?.let {
            scope.launch { shareFilePreview(viewModel, it, context, actionStatus) }
        }
    }
    // HTML files ask for confirmation before a forced reload.
    val refresh: () -> Unit = {
        val probablyHtml = preview?.let {
            // The name is checked before the path. A null preview yields false, so the refresh
            // goes straight to a forced load.
            CodexHTMLAttachment.isHTML(it.name ?: it.path)
        } == true
        if (probablyHtml) {
            showRefreshConfirm = true
        } else {
            // The trailing true asks for the forced reload, skipping the confirmation only for
            // files not detected as HTML.
            viewModel.load(currentPath, cwd, engine, sessionId, true)
        }
    }
    // Confirming the dialog runs the same forced load that non-HTML files get directly.
    if (showRefreshConfirm) {
        AlertDialog(
            onDismissRequest = { showRefreshConfirm = false },
            title = { Text(L10n.agentFilePreviewRefreshHtmlTitle) },
            text = { Text(L10n.agentFilePreviewRefreshHtmlMessage) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showRefreshConfirm = false
                        viewModel.load(currentPath, cwd, engine, sessionId, true)
                    }
                ) { Text(L10n.agentFilePreviewRefreshHtmlConfirm) }
            },
            dismissButton = {
                TextButton(onClick = { showRefreshConfirm = false }) {
                    Text(L10n.cancel)
                }
            }
        )
    }


    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = QuanemexColors.surfaceLight
    ) {
        // fillMaxHeight(0.92f) caps the sheet content at 92% of the available height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .padding(horizontal = 0.dp)
        ) {
            Header(
                title = title,
                path = subtitle,
                meta = metadata,
                status = status,
                enabled = preview != null,
                onCopy = copyPath,
                onShare = sharePreview,
                onRefresh = refresh
            )
            HorizontalDivider(color = QuanemexColors.divider)
            // weight(1f) gives the body all the height left below the header and divider.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                when (val current = state) {
                    is CodexFilePreviewState.Loading -> {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                CircularProgressIndicator(color = QuanemexColors.accent)
                                Spacer(Modifier.height(10.dp))
                                Text(L10n.codexFilePreviewLoading, color = QuanemexColors.textSecondary, fontSize = 15.sp)
                            }
                        }
                    }
                    is CodexFilePreviewState.Error -> CenteredMessage(current.message)
                    is CodexFilePreviewState.Cached -> key(current.pageRevision) {
                        PreviewBody(current.preview, openDocument, openEntry)
                    }
                    is CodexFilePreviewState.Loaded -> key(current.pageRevision) {
                        PreviewBody(current.preview, openDocument, openEntry)
                    }
                }
            }
        }
    }
}

/**
 * Copy and share need a loaded preview. Refresh is always enabled, so a reload can still be forced
 * while loading or after an error.
 */
@Composable
private fun Header(
    title: String,
    path: String,
    meta: String?,
    status: String,
    enabled: Boolean,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onRefresh: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 10.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = QuanemexColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = path,
                color = QuanemexColors.textTertiary,
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            if (meta != null) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = meta,
                    color = QuanemexColors.textTertiary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.height(2.dp))
            Text(
                text = status,
                color = QuanemexColors.textTertiary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        IconButton(onClick = onCopy, enabled = enabled) {
            Icon(Icons.Default.ContentCopy, contentDescription = L10n.codexCopyFilePath)
        }
        IconButton(onClick = onShare, enabled = enabled) {
            Icon(Icons.Default.IosShare, contentDescription = L10n.agentFilePreviewShare)
        }
        IconButton(onClick = onRefresh) {
            Icon(Icons.Default.Refresh, contentDescription = L10n.codexRefresh)
        }
    }
}

/**
 * The branches are checked in order and the first match wins. A "missing" kind is handled before
 * any renderer, and archive errors are checked before archive emptiness. A truncated preview
 * without a local copy shows the too-large message before any renderer is tried. For example, a
 * truncated PDF with no localPath gets the too-large message, not the cache-gone one.
 */
@Composable
private fun PreviewBody(
    preview: CCFilePreview,
    onOpenDocument: (CCFilePreview) -> Unit,
    onOpenChild: (CCDirChild) -> Unit
) {
    // The renderer kind is decided by AgentFileRendering; this composable only draws it.
    val renderer = AgentFileRendering.renderer(
        preview.family,
        preview.kind,
        preview.mimeType.orEmpty(),
        preview.name.orEmpty()
    )
    when {
        preview.kind == "missing" -> CenteredMessage(L10n.codexFilePreviewMissing)
        renderer == "directory" -> DirectoryBody(preview, onOpenChild)
        renderer == "archive" && preview.error != null -> CenteredMessage(L10n.agentFilePreviewArchiveInvalid)
        renderer == "archive" && preview.entries.isEmpty() -> CenteredMessage(L10n.agentFilePreviewArchiveEmpty)
        // An archive reuses the directory list in read-only form: rows are not interactive and the
        // callback does nothing.
        renderer == "archive" -> DirectoryBody(preview, {}, interactive = false)
        preview.truncated && preview.localPath == null -> {
            CenteredMessage(
                if (L10n.isZh) "文件过大，已显示元数据。可以复制路径或使用分享。"
                else "This file is too large to inline. Metadata is shown; copy the path or share it."
            )
        }
        // Text-like renderers can draw from inline text, so only the other renderers need a local
        // copy to exist.
        preview.localPath == null &&
            renderer !in setOf("html", "markdown", "text", "table") -> {
            CenteredMessage(L10n.agentFilePreviewCacheGone)
        }
        renderer == "image" || renderer == "animatedImage" -> {
            AgentNativeImage(preview, renderer == "animatedImage") { onOpenDocument(preview) }
        }
        renderer == "pdf" -> AgentNativePdf(preview) { onOpenDocument(preview) }
        renderer == "media" -> AgentNativeMedia(preview) { onOpenDocument(preview) }
        renderer == "document" -> AgentOpenExternally(L10n.agentFilePreviewDocumentExternal) {
            onOpenDocument(preview)
        }
        renderer in setOf("html", "markdown", "text", "table") -> {
            // Prepared off the main thread; a spinner shows until it is ready.
            val rendered by produceState<CCFilePreview?>(null, preview) {
                value = withContext(Dispatchers.IO) { loadPreviewText(renderer, preview) }
            }
            val current = rendered
            if (current == null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }
            } else if (current.error != null) {
                CenteredMessage(L10n.codexFilePreviewError)
            } else when (renderer) {
                "html" -> if (current.truncated) TextBody(current) else CodexSafeHTMLPreview(current.text.orEmpty())
                "markdown" -> MarkdownBody(current)
                "table" -> TableBody(current)
                else -> TextBody(current)
            }
        }
        else -> AgentOpenExternally(L10n.codexFilePreviewUnsupported) { onOpenDocument(preview) }
    }
}

/**
 * Renders the text as markdown in a vertical scroll. When the preview is truncated, the localized
 * truncation note is appended after a blank line.
 */
@Composable
private fun MarkdownBody(preview: CCFilePreview) {
    val text = buildString {
        append(preview.text.orEmpty())
        if (preview.truncated) {
            append("\n\n")
            append(L10n.codexFilePreviewTruncated)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        MarkdownContent(text, QuanemexColors.textPrimary)
    }
}

/**
 * Shows the text in monospace, scrolling on both axes. The horizontal scroll gives the text
 * unbounded width, so long lines stay on one row instead of wrapping.
 */
@Composable
private fun TextBody(preview: CCFilePreview) {
    val text = buildString {
        append(preview.text.orEmpty())
        if (preview.truncated) {
            append("\n\n")
            append(L10n.codexFilePreviewTruncated)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = text,
            color = QuanemexColors.textPrimary,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * Parses the text as CSV when the name ends in ".csv" or the MIME type contains "csv", and as a
 * markdown table otherwise. If parsing yields null, the plain text body is drawn instead and the
 * function returns early.
 */
@Composable
private fun TableBody(preview: CCFilePreview) {
    val document = remember(preview.text, preview.name) {
        val text = preview.text.orEmpty()
        val name = preview.name.orEmpty()
        if (name.endsWith(".csv", ignoreCase = true) ||
            preview.mimeType?.contains("csv") == true
        ) {
            AgentFileTable.csv(text)
        } else {
            AgentFileTable.markdown(text)
        }
    } ?: run {
        TextBody(preview)
        return
    }
    val horizontalScroll = rememberScrollState()
    // The table scrolls as a whole on both axes.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .horizontalScroll(horizontalScroll)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
            document.headers.forEach { header ->
                Text(
                    text = header,
                    color = QuanemexColors.textPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(end = 16.dp)
                )
            }
        }
        document.rows.forEach { row ->
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                // Cells are laid out by header count. Short rows are padded with empty text and
                // cells past the last header are not drawn; for example, with three headers, the
                // row ["a"] shows "a", "", "".
                document.headers.indices.forEach { index ->
                    Text(
                        text = row.getOrElse(index) { "" },
                        color = QuanemexColors.textPrimary,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(end = 16.dp)
                    )
                }
            }
        }
    }
}

/**
 * Entry paths serve as LazyColumn keys, so they must be unique within entries because duplicate
 * keys are rejected. An empty list shows the empty-folder message instead.
 */
@Composable
private fun DirectoryBody(
    preview: CCFilePreview,
    onOpenChild: (CCDirChild) -> Unit
    , interactive: Boolean = true
) {
    if (preview.entries.isEmpty()) {
        CenteredMessage(L10n.codexEmptyFolder)
        return
    }
    LazyColumn(modifier = Modifier.fillMaxWidth()) {
        items(preview.entries, key = { it.path }) { item ->
            DirectoryItem(item, interactive, onOpenChild)
        }
    }
}

@Composable
private fun CenteredMessage(message: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(28.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = message, color = QuanemexColors.textSecondary, fontSize = 14.sp)
    }
}

/**
 * Joins the kind label, size, modification time and starting line with " · ", skipping null or
 * empty parts. A modification time of zero or less is left out. For example, 2,097,152 bytes with
 * no time and no line gives the kind label followed by "2.0 MB".
 */
private fun metadataText(preview: CCFilePreview): String =
    listOfNotNull(
        kindText(preview.kind),
        preview.sizeBytes?.let { byteText(it) },
        (preview.mtimeMs?.takeIf { it > 0L })?.let {
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it))
        },
        preview.lineStart?.let { L10n.codexFilePreviewLine(it) }
    ).filter { it.isNotEmpty() }.joinToString(" · ")

/**
 * A Cached state that is still updating shows the loading text instead of its stored date. A
 * Loaded state reports an available update before a failed stale refresh.
 */
private fun statusText(state: CodexFilePreviewState): String =
    when (state) {
        is CodexFilePreviewState.Loading -> L10n.codexFilePreviewLoading
        is CodexFilePreviewState.Cached -> {
            val date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(state.storedAt))
            if (state.updating) L10n.codexFilePreviewLoading else L10n.codexFilePreviewCached(date)
        }
        is CodexFilePreviewState.Loaded -> when {
            state.updateAvailable -> if (L10n.isZh) "文件已更新 · 点击刷新加载" else "File updated · tap Refresh to load"
            state.staleRefreshFailed -> L10n.codexFilePreviewRefreshFailed
            else -> L10n.codexFilePreviewUpdated
        }
        is CodexFilePreviewState.Error -> state.message
    }

/**
 * Any kind not listed falls back to the generic file label.
 */
private fun kindText(kind: String): String =
    when (kind) {
        "directory" -> L10n.codexFileKindDirectory
        "image" -> L10n.codexFileKindImage
        "pdf" -> L10n.codexFileKindPdf
        "text" -> L10n.codexFileKindText
        "binary" -> L10n.codexFileKindBinary
        "missing" -> L10n.codexFileKindMissing
        else -> L10n.codexFileKindFile
    }

/**
 * Divides by 1024 at each step. For example, 512 gives "512 B", 1536 gives 1.5 KB, which %.0f
 * rounds to "2 KB", and 5,242,880 gives "5.0 MB". String.format uses the default locale, so the
 * decimal separator can be a comma.
 */
private fun byteText(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val kb = bytes / 1024.0
    if (kb < 1024) return String.format("%.0f KB", kb)
    return String.format("%.1f MB", kb / 1024.0)
}
