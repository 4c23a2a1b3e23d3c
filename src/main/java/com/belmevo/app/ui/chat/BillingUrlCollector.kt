/*
 * Opens every URL that the view model's billing URL stream emits through the given URI handler,
 * suspending while it collects.
 */
package com.belmevo.app.ui.chat

import androidx.compose.ui.platform.UriHandler

internal suspend fun collectBillingUrls(viewModel: ChatViewModel, uriHandler: androidx.compose.ui.platform.UriHandler) {
    viewModel.openBillingUrl.collect { url ->
        uriHandler.openUri(url)
    }
}
