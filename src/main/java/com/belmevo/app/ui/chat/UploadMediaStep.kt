package com.belmevo.app.ui.chat

import com.belmevo.app.data.subscription.SubscriptionAccount

// Uploads the media for the owner account and yields the resulting URL.
internal class UploadMediaStep(
    private val viewModel: ChatViewModel,
    private val owner: SubscriptionAccount,
) : suspend (ByteArray, String, String) -> String {
    /**
     * The owner is fixed at construction, so every upload here is attributed to it; only the URL
     * is kept.
     */
    override suspend fun invoke(bytes: ByteArray, fileName: String, mime: String): String =
        viewModel.cloudApi.uploadMedia(bytes, fileName, mime, owner).url
}
