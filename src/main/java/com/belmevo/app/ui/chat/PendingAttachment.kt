package com.belmevo.app.ui.chat

import com.belmevo.app.data.subscription.SubscriptionAccount
import java.util.UUID

/**
 * In-flight attachment state for the compose pipeline, including its upload
 * progress and the account it belongs to.
 */
data class PendingAttachment(
    /** Stable id; a random UUID unless given. */
    val id: String = UUID.randomUUID().toString(),
    val filename: String,
    val mediaType: String,
    val bytes: ByteArray,
    val uploadedUrl: String? = null,
    val uploading: Boolean = true,
    val failed: Boolean = false,
    val owner: SubscriptionAccount = SubscriptionAccount(),
    /** Pixel dimensions, if known. */
    val width: Int? = null,
    val height: Int? = null,
) {
    /**
     * The prefix test is case-sensitive, so a type like "IMAGE/PNG" does not count as an image.
     */
    val isImage: Boolean get() = mediaType.startsWith("image/")

    // Equality covers only the id and the upload state; the bytes are not compared.
    override fun equals(other: Any?) = (other is PendingAttachment &&
        other.id == id &&
        other.uploadedUrl == uploadedUrl &&
        other.uploading == uploading &&
        other.failed == failed)
    /**
     * Hashing only the id stays consistent with equals, since equal attachments always share an
     * id. Copies that differ only in upload state collide but stay unequal.
     */
    override fun hashCode(): Int = id.hashCode()
}
