package com.belmevo.app.ui.remote.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belmevo.app.util.L10n

/**
 * Holds the sheet's composable lambdas as single shared instances, so every recomposition reuses
 * the same objects.
 */
internal object ComposableSingletonsRemoteFileTransferSheetKt {
    // List item shown while the next page is loading.
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingRow()
    }

    // Label of the cancel button.
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(L10n.RemoteFiles.cancel)
    }
}
