/*
 * Holds one shared instance of each fixed piece of content for the storage settings section:
 * button labels, a trash icon and a centred loading slot for an async image. Each value is built
 * once, on first access to the object, as a composable lambda of the slot type callers expect. The
 * blocks capture nothing, so one instance can be reused across compositions, and each L10n string
 * is read when its block runs.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

object `ComposableSingletons$StorageSectionKt` {
    internal val retryText: @Composable RowScope.() -> Unit = { Text(text = L10n.retry) }

    /**
     * Only this label takes QuanemexColors.error, which sets clearing apart from the neutral
     * actions around it.
     */
    internal val clearText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.Storage.clear, color = QuanemexColors.error)
    }

    internal val cancelText: @Composable RowScope.() -> Unit = { Text(text = L10n.Storage.cancel) }

    /**
     * This one has no RowScope receiver, so it fits a plain icon slot rather than a button's
     * content row.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        // The positional arguments are the image, the content description, the modifier and
        // the tint, giving a 13 dp glyph in the error colour at 85% alpha.
        Icon(
            LucideIcons.Trash2,
            L10n.Storage.delete,
            Modifier.size(13.dp),
            QuanemexColors.error.copy(alpha = 0.85f)
        )
    }

    internal val closeText: @Composable RowScope.() -> Unit = { Text(text = L10n.Storage.close) }

    // Loading placeholder: a small progress indicator centred in the image area
    internal val imageLoadingContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = { _ ->
        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            SmallProgress()
        }
    }

    internal val imageRetryText: @Composable RowScope.() -> Unit = { Text(text = L10n.Media.imageFailedRetry) }

    internal val openInBrowserText: @Composable RowScope.() -> Unit = { Text(text = L10n.Storage.openInBrowser) }
}
