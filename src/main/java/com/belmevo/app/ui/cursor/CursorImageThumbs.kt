/*
 * Shows up to four image thumbnails in a row, built by merging the media list with extra URLs that
 * are not already present. Each frame's size and display state come from CursorImageFramePolicy,
 * using the item's width and height and whether its key is in the remembered failed set. Tapping a
 * frame does one of three things: it retries that image locally by clearing its failure and
 * bumping a per-key retry count that re-keys the AsyncImage, or it asks the caller to retry the
 * source, or it opens a full-screen viewer.
 */
package com.belmevo.app.ui.cursor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.ui.chat.AgentFullScreenImage
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
fun CursorImageThumbs(
    media: List<CCMedia>,
    extraUrls: List<String>,
    onRetrySource: () -> Unit
) {
    // 合并 media + extraUrls
    val all = buildList {
        addAll(media)
        for (url in extraUrls) {
            // The check runs against the list built so far, so a URL repeated in extraUrls is
            // added once. A URL matching either the url or the thumbUrl of an existing media item
            // is skipped.
            if (none { it.url == url || it.thumbUrl == url }) {
                add(CCMedia(null, url, null, "image/jpeg", null))
            }
        }
    }

    // Only the first four merged items are shown. For example, three media items plus two new URLs
    // leaves the second URL out.
    val shown = all.take(4)
    if (shown.isEmpty()) return

    var fullUrl by remember { mutableStateOf<String?>(null) }
    // Both maps are keyed by the same per-frame key, and each is replaced with a new set or map on
    // every change so that Compose observes the write.
    val failedUrls = remember { mutableStateOf(setOf<String>()) }
    val retryNonce = remember { mutableStateOf(mapOf<String, Int>()) } // url -> retry count

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        shown.forEachIndexed { index, item ->
            val (frameWidthDp, frameHeightDp) = CursorImageFramePolicy.frame(item.width, item.height)
            val frameWidth = frameWidthDp.dp
            val frameHeight = frameHeightDp.dp
            val source = item.thumbUrl ?: item.url
            // Key for failure/retry bookkeeping; falls back to the index when there is no URL
            val url = source ?: "#$index"
            val isFailed = failedUrls.value.contains(url)
            val state = CursorImageFramePolicy.state(item, isFailed)

            Box(
                modifier = Modifier
                    .size(frameWidth, frameHeight)
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        if (state == CursorImageFramePolicy.State.READY) {
                            Color.Transparent
                        } else {
                            Color.Black.copy(alpha = 0.06f)
                        }
                    )
                    .clickable(
                        enabled = state != CursorImageFramePolicy.State.LOADING
                    ) {
                        // The clickable is disabled while LOADING. The failed set is read when the
                        // tap happens, so a local load failure from onError takes priority over a
                        // FAILED state that the policy reports for other reasons; only the latter
                        // goes to onRetrySource.
                        when {
                            failedUrls.value.contains(url) -> {
                                // 单张重试：清除失败状态，bump retry nonce 重新加载
                                failedUrls.value = failedUrls.value - url
                                // For example, a count of 1 becomes 2. The changed key below then
                                // discards the old AsyncImage and starts a fresh load.
                                retryNonce.value = retryNonce.value + (url to ((retryNonce.value[url] ?: 0) + 1))
                            }
                            state == CursorImageFramePolicy.State.FAILED -> {
                                onRetrySource()
                            }
                            else -> fullUrl = item.url ?: source
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                when (state) {
                    CursorImageFramePolicy.State.LOADING -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = QuanemexColors.textTertiary
                        )
                    }
                    CursorImageFramePolicy.State.FAILED -> {
                        Text(
                            text = L10n.Media.imageFailedRetry,
                            fontSize = 11.sp,
                            color = QuanemexColors.textSecondary,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(6.dp)
                        )
                    }
                    CursorImageFramePolicy.State.READY -> {
                        // Keying on both the source and the retry count means a retry or a changed
                        // source recreates the image request instead of reusing the failed one.
                        key(source, retryNonce.value[url] ?: 0) {
                            // On error, onError adds the key to the failed set, which becomes
                            // isFailed on the next composition and feeds into the policy's state
                            // for this frame.
                            AsyncImage(
                                model = source,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(frameWidth, frameHeight),
                                contentScale = ContentScale.Crop,
                                onError = {
                                    failedUrls.value = failedUrls.value + url
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    // Full-screen dialog
    fullUrl?.let { url ->
        AgentFullScreenImage(
            url = url,
            onDismiss = { fullUrl = null }
        )
    }
}
