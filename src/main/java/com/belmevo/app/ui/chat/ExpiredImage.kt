/*
 * Supplies the chat screen's handling of images that can no longer be loaded: a check that maps a
 * load error to the expired case, a remembered accessor for the cloud media API, and a label shown
 * in place of such an image. The accessor resolves the API through a Hilt entry point on the
 * application. The label renders the localized expired text, optionally with an icon.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.data.media.MediaRenewalException
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.util.L10n

import dagger.hilt.android.EntryPointAccessors

/**
 * True when [error] is the [MediaRenewalException.ObjectGone] outcome,
 * i.e. the image can no longer be loaded.
 */
internal fun isExpiredImageError(error: Throwable?): Boolean =
    error is MediaRenewalException.ObjectGone

@Composable
internal fun rememberMediaAccessApi(): QuanemexCloudAPI {
    // The application context is used so the remember key stays the same across activity
    // recreation and the entry point lookup is not repeated.
    val context = LocalContext.current.applicationContext
    return remember(context) {
        // Runs only on first composition or when the context key changes; later recompositions
        // reuse the cached API instance.
        EntryPointAccessors.fromApplication(
            context,
            ChatMediaAccessEntryPoint::class.java,
        ).api()
    }
}

@Composable
internal fun ExpiredImageLabel(
    color: Color,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 12.sp,
    showIcon: Boolean = false,
) {
    // The row carries the expired text as its accessibility description.
    Row(
        modifier = modifier.semantics { contentDescription = L10n.Media.imageExpired },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showIcon) {
            // The icon's description is null, so it adds nothing for screen readers.
            Icon(
                imageVector = LucideIcons.image,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = color,
            )
        }
        Text(
            text = L10n.Media.imageExpired,
            color = color,
            fontSize = fontSize,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
    }
}
