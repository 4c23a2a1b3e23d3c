/*
 * Shows a row of chat image thumbnails and provides helpers that pull markdown image URLs out of
 * message text and remove image markup from captions. Each thumbnail is drawn in one of three
 * states: expired, failed, or loading through Coil's AsyncImage. The failed-URL, expired-URL and
 * retry-count state is remembered locally and changes when a thumbnail's load fails or when a
 * failed thumbnail is tapped. Tapping a loaded thumbnail stores its full URL, which opens the
 * full-screen viewer after the row.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Group 1 is the URL inside the parentheses of ![alt](url) and ends at the first closing
 * parenthesis.
 */
private val IMAGE_MARKDOWN = Regex("""!\[[^\]]*]\(([^)]+)\)""")
private val IMAGE_TOKEN = Regex("""\[Image #\d+]""")

/**
 * Markdown images are removed before "[Image #n]" tokens, and only the ends are trimmed. For
 * example, "hi ![a](u.png) [Image #2]" becomes "hi".
 */
fun visibleCaptionWithoutImages(text: String): String =
    IMAGE_TOKEN.replace(IMAGE_MARKDOWN.replace(text, ""), "").trim()

/**
 * URLs come back in text order, and duplicates are kept. For example, "![a](u1)![b](u2)" gives
 * [u1, u2].
 */
fun markdownImageUrls(text: String): List<String> =
    IMAGE_MARKDOWN.findAll(text).map { it.groupValues[1] }.toList()

/** Thumbnail row; tapping a loaded thumb opens [AgentFullScreenImage], tapping a failed one retries it. */
@Composable
fun AgentPublicImageThumbs(
    media: List<CCMedia>,
    extraUrls: List<String> = emptyList(),
    showPlaceholders: Boolean = false,
    widthDp: Int = 120,
    heightDp: Int = 80,
    onItemFailed: ((url: String) -> Unit)? = null,
    onRetry: ((url: String) -> Unit)? = null
) {
    val items = AgentPublicImageThumbPolicy.items(media, extraUrls, showPlaceholders)
    // With no items the function returns before any state is remembered, so it draws neither the
    // row nor the viewer.
    if (items.isEmpty()) return
    var fullScreenUrl by remember { mutableStateOf<String?>(null) }
    var failedUrls by remember { mutableStateOf(setOf<String>()) }
    var retryCounts by remember { mutableStateOf(mapOf<String, Int>()) }
    // Expired URLs are tracked apart from failed ones, so an expired thumbnail shows a label and
    // never offers a retry.
    var expiredUrls by remember { mutableStateOf(setOf<String>()) }
    val accessApi = rememberMediaAccessApi()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEach { (thumbUrl, fullUrl) ->
            val confirmedExpired = thumbUrl in expiredUrls || (
                thumbUrl.isNotBlank() && accessApi.isMediaGone(thumbUrl)
            )
            // Expiry takes priority, so a URL in both sets is shown as expired.
            val failed = thumbUrl in failedUrls && !confirmedExpired
            // A failed thumbnail can be tapped to retry. A loaded one can be tapped only if it has
            // a non-blank full-size URL.
            val tappable = !confirmedExpired && (failed || fullUrl.isNotBlank())
            Box(
                modifier = Modifier
                    .width(widthDp.dp)
                    .height(heightDp.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .then(
                        if (showPlaceholders || failed || confirmedExpired) {
                            // Gives placeholders, failures and expired thumbnails a faint
                            // backdrop.
                            Modifier.background(Color.Black.copy(alpha = 0.06f))
                        } else {
                            Modifier
                        }
                    )
                    .clickable(enabled = tappable) {
                        if (failed) {
                            // Removing the URL from failedUrls sends this item back to the image
                            // branch on the next recomposition.
                            failedUrls = failedUrls - thumbUrl
                            // Raising the count, for example from 0 to 1 on the first retry,
                            // changes the key below, which recreates AsyncImage and starts a new
                            // request.
                            retryCounts = retryCounts + (thumbUrl to ((retryCounts[thumbUrl] ?: 0) + 1))
                            onRetry?.invoke(thumbUrl)
                        } else {
                            fullScreenUrl = fullUrl
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                when {
                    confirmedExpired -> ExpiredImageLabel(QuanemexColors.textSecondary, fontSize = 11.sp)
                    failed -> Text(
                        L10n.Media.imageFailedRetry, fontSize = 11.sp, color = QuanemexColors.textSecondary,
                        modifier = Modifier.padding(6.dp), textAlign = TextAlign.Center
                    )
                    else -> {
                        val urlKey = thumbUrl
                        val retry = retryCounts[thumbUrl] ?: 0
                        // The key is made of the URL and its retry count, so each retry creates a
                        // new image request.
                        androidx.compose.runtime.key(urlKey, retry) {
                            AsyncImage(
                                model = thumbUrl.takeIf { it.isNotBlank() },
                                contentDescription = null,
                                modifier = Modifier.matchParentSize(),
                                contentScale = ContentScale.Crop,
                                onError = { error ->
                                    if (thumbUrl.isNotBlank()) {
                                        // Expired errors only mark the URL as expired, and
                                        // onItemFailed is not called for them.
                                        if (isExpiredImageError(error.result.throwable)) {
                                            expiredUrls = expiredUrls + thumbUrl
                                        } else {
                                            failedUrls = failedUrls + thumbUrl
                                            onItemFailed?.invoke(thumbUrl)
                                        }
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }
    // The viewer is drawn after the row while a URL is set, and dismissing it clears that URL.
    fullScreenUrl?.let { url ->
        AgentFullScreenImage(url, onDismiss = { fullScreenUrl = null })
    }
}
