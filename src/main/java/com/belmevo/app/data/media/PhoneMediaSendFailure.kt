package com.belmevo.app.data.media

/**
 * Local media-send failures that have user-facing wording, classified from the raw prepare error.
 */
enum class PhoneMediaSendFailure {
    AttachmentUnavailable,
    TooManyImages,
    EncryptedMediaUnavailable;

    /** The user-facing wording, in Chinese or English. */
    fun message(isZh: Boolean, retryable: Boolean): String = when (this) {
        // Only this case varies with retryable; the other wordings ignore it.
        AttachmentUnavailable -> if (retryable) {
            if (isZh) "图片读取失败，这条消息还没发出去，点按重试。"
            else "An image couldn't be read. The message hasn't been sent — tap to retry."
        } else {
            if (isZh) "图片读取失败，这条消息还没发出去。"
            else "An image couldn't be read. The message hasn't been sent."
        }
        TooManyImages ->
            if (isZh) "一次最多 8 张图片，这条消息还没发出去。"
            else "Up to 8 images per message. The message hasn't been sent."
        EncryptedMediaUnavailable ->
            if (isZh) "加密图片无法解密，这条消息还没发出去。"
            else "An encrypted image couldn't be decrypted. The message hasn't been sent."
    }

    companion object {
        /**
         * Everything but lowercase letters and underscores separates tokens, so "error:
         * too_many_images." yields the token "too_many_images" and digits split words.
         */
        private val TOKEN_SPLIT = Regex("[^a-z_]+")

        /** Classifies a raw prepare error by token first, then by known wording; null otherwise. */
        fun classify(raw: String?): PhoneMediaSendFailure? {
            if (raw.isNullOrBlank()) return null
            // Lowercased first so tokens and wording match regardless of case.
            val lowered = raw.lowercase()
            val tokens = lowered.split(TOKEN_SPLIT).toSet()
            // Order matters: tokens win over wording, and the encrypted wording is tested before
            // the generic one, which is a substring of it.
            return when {
                "too_many_images" in tokens -> TooManyImages
                "encrypted_media_unavailable" in tokens -> EncryptedMediaUnavailable
                "attachment_unavailable" in tokens -> AttachmentUnavailable
                "encrypted attachment could not be prepared" in lowered -> EncryptedMediaUnavailable
                "attachment could not be prepared" in lowered -> AttachmentUnavailable
                else -> null
            }
        }

        fun message(raw: String?, isZh: Boolean, retryable: Boolean): String? =
            classify(raw)?.message(isZh, retryable)

        /** Whether a raw error reports that attachment preparation was cancelled. */
        fun isCancellation(raw: String?): Boolean {
            if (raw.isNullOrBlank()) return false
            val lowered = raw.lowercase()
            return "attachment_cancelled" in lowered.split(TOKEN_SPLIT) ||
                "attachment preparation was cancelled" in lowered
        }

        /** Whether a raw error is a cancellation or a classified failure. */
        fun isRefusal(raw: String?): Boolean = isCancellation(raw) || classify(raw) != null
    }
}
