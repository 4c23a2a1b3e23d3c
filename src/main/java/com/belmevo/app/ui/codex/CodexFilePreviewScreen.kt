package com.belmevo.app.ui.codex

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.belmevo.app.data.model.CCFilePreview
import com.belmevo.app.util.L10n
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyFilePreview(
    viewModel: CodexFilePreviewViewModel,
    file: CCFilePreview,
    clipboard: ClipboardManager,
    actionStatus: MutableState<String>
) {
    try {
        val contentToCopy = withContext(Dispatchers.IO) {
            val renderer = AgentFileRendering.renderer(file.family, file.kind, file.mimeType.orEmpty(), file.name.orEmpty())
            // Text-like renderers copy the bounded preview text, or the path if it has none. Other
            // renderers copy the resolved path.
            when (renderer) {
                "text", "markdown", "html", "table" ->
                    boundedPreviewText(file).text ?: file.path
                else -> file.resolvedPath ?: file.path
            }
        }
        // The file may have changed while the IO work ran. A stale result is dropped without
        // touching the clipboard or the status.
        if (!viewModel.isCurrent(file)) return
        // HTML content over 200,000 characters is never copied. The status asks the user to copy a
        // shorter section from Source instead.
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
            agentFileShareIntent(context, file) { viewModel.isCurrent(file) }
        }
        if (!viewModel.isCurrent(file)) return
        context.startActivity(Intent.createChooser(shareIntent, null))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        actionStatus.value = L10n.codexFilePreviewError
    }
}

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
        // Only reported while the file is still current, so a stale open cannot overwrite another
        // file's status.
        if (viewModel.isCurrent(file)) actionStatus.value = L10n.agentFilePreviewNoApp
    } catch (_: Exception) {
        if (viewModel.isCurrent(file)) actionStatus.value = L10n.codexFilePreviewError
    }
}
