package com.belmevo.app.ui.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.request.ImageRequest
import coil.size.Precision
import com.belmevo.app.data.media.AgentImageKey
import com.belmevo.app.data.media.AgentImageLoad
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.util.L10n
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Agent image view that loads through the shared transcript image ledger and
 * shows loading, failure, expiry and full-screen states. Pass [fullWidthAspect]
 * to draw a full-width image cropped to that aspect ratio. */
@Composable
fun RecoveringAgentImage(
    media: CCMedia?,
    filename: String?,
    background: Color,
    resolve: suspend (CCMedia, Boolean) -> String?,
    retryMetadata: () -> Unit,
    fullWidthAspect: Float? = null,
    caption: String? = filename,
    /** When set, the caller's composable draws the image status per
     * [AgentImageFramePolicy.status]; this view then adds only the image,
     * the caption and the whole-card tap target. */
    statusCard: (@Composable (AgentImageStatus) -> Unit)? = null,
    /** In `statusCard` mode, whether the caption shows even when no image is painted. */
    captionWhileUnavailable: Boolean = false,
    /** Whether the bounded metadata recovery has given up; `null` when the
     * caller doesn't track it. */
    recoveryExhausted: Boolean? = null,
) {
    val context = LocalContext.current
    // Path of the original image shown full screen, if open.
    var fullScreenPath by remember { mutableStateOf<String?>(null) }
    // Last painted address; reset when the media identity changes.
    val paintedKey = AgentImageFramePolicy.identity(media) ?: media
    // When the media has no identity, the media value itself keys the painted address, so any
    // change to it clears what was painted.
    var painted by remember(paintedKey) { mutableStateOf<String?>(null) }
    // The remembered callbacks below read these holders at call time, so they see the latest media
    // and resolver without being rebuilt.
    val latestMedia = rememberUpdatedState(media)
    val latestResolve = rememberUpdatedState(resolve)
    val scope = rememberCoroutineScope()

    val api = rememberMediaAccessApi()
    val transcriptImages = api.transcriptImages
    // The inline thumbnail variant is used unless a full-width image has a URL or a media id.
    val inlineThumb = fullWidthAspect == null ||
        (media != null && media.url.isNullOrBlank() && media.mediaId.isNullOrBlank())
    val userPrefix = api.currentUserIdForStorage() ?: "-"
    // Ledger key, scoped to the current user.
    val loadKey = media?.let { AgentImageKey.of(it, !inlineThumb) }?.let { "$userPrefix|$it" }
    val resolveLocator = media?.let {
        if (inlineThumb) AgentImageKey.inlineVariant(it).first else it.url
    }
    val imageScale = if (fullWidthAspect != null) ContentScale.Crop else ContentScale.Fit

    // Whether the server reports the same media variant that is resolved as gone.
    val isGone: () -> Boolean = remember(latestMedia, inlineThumb, api) {
        {
            // Read when called, not when remembered, so a gone check made after a delay uses the
            // current media.
            latestMedia.value?.let { current ->
                val (url, mediaId) = if (inlineThumb) AgentImageKey.inlineVariant(current) else (current.url to current.mediaId)
                api.isMediaGone(url, mediaId)
            } ?: false
        }
    }
    val resolveLatest: suspend () -> String? = remember(latestMedia, latestResolve, inlineThumb) {
        suspend { readResolved(latestMedia.value, latestResolve.value, inlineThumb) }
    }
    // Without a key there is nothing to load; an empty flow keeps the state idle.
    val stateFlow = remember(loadKey) { loadKey?.let { transcriptImages.state(it) } ?: MutableStateFlow(null) }
    val load by stateFlow.collectAsState()

    // Start loading, or mark the image expired when the media is already gone.
    LaunchedEffect(loadKey, resolveLocator) {
        if (loadKey == null) return@LaunchedEffect
        if (isGone()) transcriptImages.markExpired(loadKey) else transcriptImages.ensure(loadKey, false, resolveLocator, isGone, resolveLatest)
    }
    // A ready address that doesn't decode within the timeout is reported as a display failure.
    val latestReady = load as? AgentImageLoad.Ready
    // Keyed on the Ready value itself, so a new address, a new attempt or the switch to decoded
    // cancels the pending delay; only a Ready that stays undecoded for the full 20_000 ms is
    // reported.
    LaunchedEffect(loadKey, latestReady) {
        if (loadKey == null) return@LaunchedEffect
        val stuckReady = latestReady
        if (stuckReady != null && !stuckReady.decoded) {
            delay(AGENT_IMAGE_DISPLAY_TIMEOUT_MS)
            transcriptImages.reportDisplayFailure(loadKey, stuckReady.address, isGone, resolveLatest)
        }
    }
    val expired = load == AgentImageLoad.Expired
    val failed = load == AgentImageLoad.Failed
    val loaded = load as? AgentImageLoad.Ready
    val hasContent = loaded?.decoded == true
    val onDecoded: (String) -> Unit = remember(loadKey, transcriptImages) {
        { address -> loadKey?.let { transcriptImages.markDecoded(it, address) } }
    }
    // A decoded address becomes the painted one; a ready address that is already painted counts as decoded.
    LaunchedEffect(loaded) {
        val current = loaded ?: return@LaunchedEffect
        // The overlay image is drawn only when the ready address differs from the painted one, so
        // an address that is already painted never gets an onSuccess; marking it decoded here is
        // the only way it leaves the undecoded state.
        if (current.decoded) painted = current.address else if (current.address == painted) onDecoded(current.address)
    }

    val hasImage = hasContent || (painted != null && !expired)
    // Once an image shows, a tap opens the original full screen.
    val openFullScreen = hasImage
    val imageFailureRef: (String, Throwable) -> Unit = remember(loadKey, transcriptImages, isGone, resolveLatest) {
        { address, throwable ->
            loadKey?.let {
                // An expired error ends in the expired state instead of another display attempt.
                if (isExpiredImageError(throwable)) transcriptImages.markExpired(it)
                else transcriptImages.reportDisplayFailure(it, address, isGone, resolveLatest)
            }
        }
    }
    // Without an image, a tap retries the metadata and forces a new load unless one is running.
    val onTap: () -> Unit = {
        if (openFullScreen) { scope.launch { fullScreenPath = readResolved(latestMedia.value, latestResolve.value, thumb = false) } }
        else if (!expired && load != AgentImageLoad.Loading && latestReady == null) {
            retryMetadata()
            loadKey?.let { transcriptImages.ensure(it, true, resolveLocator, isGone, resolveLatest) }
        }
    }
    if (statusCard != null) {
        val status = AgentImageFramePolicy.status(
            loadKey != null,
            hasImage,
            failed && !hasImage,
            expired,
            recoveryExhausted == true,
        )
        // The tap only acts in states whose status allows it.
        val tapSlot: () -> Unit = { if (status == null || AgentImageFramePolicy.tapRetries(status, recoveryExhausted != null)) onTap() }
        Column(
            modifier = Modifier.padding(vertical = 4.dp).clickable(onClick = tapSlot),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val box = when {
                fullWidthAspect != null -> Modifier
                    .widthIn(max = 360.dp).fillMaxWidth()
                    .aspectRatio(fullWidthAspect).clip(RoundedCornerShape(10.dp))
                else -> Modifier.heightIn(max = 220.dp).clip(RoundedCornerShape(10.dp))
            }
            val p = painted
            if (p != null && !expired && !hasContent) {
                Box {
                    AsyncImage(
                        model = imageRequest(context, p),
                        contentDescription = filename,
                        modifier = box,
                        contentScale = imageScale,
                    )
                    val ready = latestReady
                    if (ready != null && ready.address != p) {
                        // The new address decodes on top of the painted image.
                        key(ready.address, ready.attempt) {
                            AsyncImage(
                                model = imageRequest(context, ready.address),
                                contentDescription = null,
                                modifier = Modifier.matchParentSize(),
                                onSuccess = { onDecoded(ready.address) },
                                onError = { imageFailureRef(ready.address, it.result.throwable) },
                                contentScale = imageScale,
                            )
                        }
                    }
                }
            } else {
                // The caller's card stays up while the image loads and after a failed decode.
                latestReady?.let { ready ->
                    key(ready.attempt) {
                        SubcomposeAsyncImage(
                            model = imageRequest(context, ready.address),
                            contentDescription = filename,
                            modifier = if (fullWidthAspect != null) Modifier.widthIn(max = 360.dp) else Modifier,
                            loading = { statusCard(AgentImageStatus.Loading) },
                            success = { SubcomposeAsyncImageContent(modifier = box) },
                            error = { statusCard(AgentImageStatus.Loading) },
                            onSuccess = { onDecoded(ready.address) },
                            onError = { imageFailureRef(ready.address, it.result.throwable) },
                            contentScale = imageScale,
                        )
                    }
                } ?: statusCard(status ?: AgentImageStatus.Loading)
            }
            if ((captionWhileUnavailable || hasImage) && !caption.isNullOrBlank()) {
                Text(caption, modifier = Modifier.padding(top = 6.dp))
            }
        }
    } else {
    Column(
        modifier = Modifier
            .padding(vertical = 4.dp)
            .background(background)
            .clickable(enabled = !expired && (recoveryExhausted == null || loadKey != null || recoveryExhausted == true), onClick = onTap)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val box = if (fullWidthAspect != null) {
            Modifier
                .widthIn(max = 360.dp)
                .fillMaxWidth()
                .aspectRatio(fullWidthAspect)
                .clip(RoundedCornerShape(10.dp))
        } else {
            Modifier.heightIn(max = 220.dp)
        }
        // The previously painted image stays until the current one has decoded.
        val shownPainted = if (hasContent) null else painted
        if (!expired && (shownPainted != null || latestReady != null)) {
            Box {
                shownPainted?.let { p ->
                    AsyncImage(
                        model = imageRequest(context, p),
                        contentDescription = filename,
                        modifier = box,
                        contentScale = imageScale,
                    )
                }
                val ready = latestReady
                if (ready != null && ready.address != shownPainted) {
                    // Stacked over the painted image; it carries the description only when nothing else is painted.
                    key(ready.address, ready.attempt) {
                        AsyncImage(
                            model = imageRequest(context, ready.address),
                            contentDescription = if (shownPainted == null) filename else null,
                            modifier = if (shownPainted != null) Modifier.matchParentSize() else box,
                            onSuccess = { onDecoded(ready.address) },
                            onError = { imageFailureRef(ready.address, it.result.throwable) },
                            contentScale = imageScale,
                        )
                    }
                }
            }
        }
        // Expired wins over a painted image, and a shown image wins over a failure, so a failed
        // refresh keeps the old picture and its caption.
        if (expired) {
            ExpiredImageLabel(
                color = LocalContentColor.current.copy(alpha = 0.6f),
                modifier = Modifier.heightIn(min = 60.dp),
                fontSize = 13.sp,
            )
        } else if (hasImage) {
            if (!caption.isNullOrBlank()) Text(caption)
        } else if (failed) {
            Text(L10n.Media.imageFailedRetry)
        } else if (loadKey != null) {
            CircularProgressIndicator()
        } else if (recoveryExhausted == null) {
            // No key yet and no recovery tracked: offer a manual retry.
            Text(L10n.Media.imageNotReadyRetry)
        } else if (recoveryExhausted == true) {
            // Recovery gave up: show a retry label instead of a spinner.
            Text(L10n.Media.imageFailedRetry)
        } else {
            CircularProgressIndicator()
        }
    }
    }
    // Closing sets the path back to null; reopening resolves the original again.
    fullScreenPath?.let { full ->
        val reseed = { fullScreenPath = null }
        // Full screen resolves the original, not the thumbnail.
        val fullScreenResolve: suspend () -> String? = { readResolved(latestMedia.value, latestResolve.value, thumb = false) }
        AgentFullScreenImage(full, filename, reseed, fullScreenResolve)
    }
}

/**
 * Requests are capped at AGENT_IMAGE_MAX_INLINE_PIXELS for both width and height; inexact
 * precision lets the result differ from that size.
 */
private fun imageRequest(context: Context, path: String): ImageRequest =
    ImageRequest.Builder(context).data(path).size(AGENT_IMAGE_MAX_INLINE_PIXELS).precision(Precision.INEXACT).build()

internal suspend fun readResolved(
    media: CCMedia?,
    resolve: suspend (CCMedia, Boolean) -> String?,
    thumb: Boolean,
): String? = media?.let { try { resolve(it, thumb) } catch (error: CancellationException) { throw error } catch (_: Exception) { null } }

const val AGENT_IMAGE_MAX_INLINE_PIXELS = 1024
const val AGENT_IMAGE_DISPLAY_TIMEOUT_MS = 20_000L
