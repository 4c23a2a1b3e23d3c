/*
 * Shows one image full screen in a dialog, loading it again whenever its address changes. When the
 * first load ends with no image, it asks once for a renewed address.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.belmevo.app.util.L10n

/**
 * Full-screen view of one image on black; a tap anywhere closes it. When the image cannot be
 * loaded, [resolve] is asked once for a renewed address, which replaces [url].
 */
@Composable
fun AgentFullScreenImage(
    url: String,
    filename: String? = null,
    onDismiss: () -> Unit,
    resolve: (suspend () -> String?)? = null,
) {
    val context = LocalContext.current
    // Reset to url whenever the caller passes a new one.
    var address by remember(url) { mutableStateOf(url) }
    // A fresh flag per address, so a renewed address starts out as loading.
    val finished = remember(address) { mutableStateOf(false) }
    // The loader is handed the flag to mark its end; the bitmap stays null until an image is
    // decoded.
    val bitmap by produceState<ImageBitmap?>(null, address) { loadFullscreenBitmap(context, address, finished) }
    LaunchedEffect(bitmap, finished.value) {
        // Only a finished load with no image, still on the original url, asks resolve; after a
        // swap the address differs from url, so it is asked at most once per url, and an answer
        // equal to url is ignored.
        if (bitmap == null && finished.value && address == url) {
            resolve?.invoke()?.takeIf { it != url }?.let { address = it }
        }
    }
    // Full width instead of the platform's default dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            val image = bitmap
            // An image if one loaded, else the failure text once loading has ended, else a
            // spinner.
            when {
                image != null -> Image(image, contentDescription = filename, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                finished.value -> Text(L10n.Media.imageFailedRetry, color = Color.White)
                else -> CircularProgressIndicator(color = Color.White)
            }
        }
    }
}
