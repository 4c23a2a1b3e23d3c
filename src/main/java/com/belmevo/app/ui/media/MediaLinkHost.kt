/*
 * Wraps content so that every link opened through LocalUriHandler passes through a custom handler.
 * Ordinary links go straight to the platform handler. Links that MediaLinkPolicy treats as private
 * media are first resolved in a coroutine, from a cached fresh URL or a renewal by the cloud API.
 * When resolution gives null or opening throws, the original server URL is kept in state and an
 * AlertDialog offers retry or cancel. The text composables and MediaCachingStrings read the same
 * L10n strings.
 */
package com.belmevo.app.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import com.belmevo.app.data.media.MediaLinkPolicy
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import kotlinx.coroutines.launch

@Composable
internal fun LinkFailedRetryText() {
    Text(L10n.Media.linkFailedRetry)
}

@Composable
internal fun RowScope.RetryText() {
    Text(L10n.Media.retry)
}

@Composable
internal fun RowScope.CancelText() {
    Text(L10n.Media.cancel)
}

/** The fallback dialog's texts: the same ones the three pieces above show. */
internal object MediaCachingStrings {
    val OPEN_NATIVE_APPLICATION_BODY: String get() = L10n.Media.linkFailedRetry
    val OPEN_NATIVE_APPLICATION_CONFIRM: String get() = L10n.Media.retry
    val CANCEL: String get() = L10n.Media.cancel
}

@Composable
fun MediaLinkHost(
    cloudApi: QuanemexCloudAPI,
    content: @Composable () -> Unit,
) {
    val baseHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // Holds the server URL that could not be opened. A non-null value shows the dialog, and each
    // button or dismissal resets it to null.
    var nativeOpenFallback by remember { mutableStateOf<String?>(null) }
    // The handler is rebuilt only when the platform handler or the API instance changes, so
    // children get the same handler across recompositions.
    val handler = remember(baseHandler, cloudApi) {
        object : UriHandler {
            override fun openUri(uri: String) {
                if (!MediaLinkPolicy.isPrivateMediaLink(uri)) {
                    baseHandler.openUri(uri)
                    return
                }
                // Private media links are resolved to a fresh URL first; on failure a fallback dialog is shown.
                scope.launch {
                    val openUrl = MediaLinkPolicy.resolveForOpen(
                        serverUrl = uri,
                        cachedFreshMediaUrl = cloudApi::cachedFreshMediaUrl,
                        renewMediaUrl = { cloudApi.renewMediaUrl(it) },
                    )
                    if (openUrl == null) {
                        nativeOpenFallback = uri
                    } else {
                        // An exception thrown by the platform handler is caught here and shows the
                        // fallback dialog instead of escaping the coroutine.
                        runCatching { baseHandler.openUri(openUrl) }
                            .onFailure { nativeOpenFallback = uri }
                    }
                }
            }
        }
    }
    // The dialog is composed after the content, outside the provider, so it sits beside the
    // wrapped content.
    CompositionLocalProvider(LocalUriHandler provides handler, content = content)
    nativeOpenFallback?.let { serverUrl ->
        AlertDialog(
            onDismissRequest = { nativeOpenFallback = null },
            text = { Text(MediaCachingStrings.OPEN_NATIVE_APPLICATION_BODY) },
            confirmButton = {
                TextButton(onClick = {
                    nativeOpenFallback = null
                    handler.openUri(serverUrl)
                }) { Text(MediaCachingStrings.OPEN_NATIVE_APPLICATION_CONFIRM) }
            },
            dismissButton = {
                TextButton(onClick = { nativeOpenFallback = null }) { Text(MediaCachingStrings.CANCEL) }
            },
        )
    }
}
