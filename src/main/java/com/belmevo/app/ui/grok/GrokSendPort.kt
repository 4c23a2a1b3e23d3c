package com.belmevo.app.ui.grok

// The platform side a Grok send needs: durable row writers, per-account pinning,
// staging, upload and transport.
interface GrokSendPort {
    // Lifecycle callbacks; no-ops by default.
    fun onStarted(owner: GrokSendOwner, blockId: String) {}
    fun onDelivered(owner: GrokSendOwner, blockId: String, created: Boolean) {}
    /**
     * Keyed by account alone, not by owner or block.
     */
    fun onIdle(account: String) {}

    // Clock and the currently signed-in account.
    fun now(): Long
    fun currentAccount(): String

    // Runs block while the account is pinned.
    suspend fun <T> pinned(account: String, block: suspend () -> T): T

    // The durable row's current state; null when the row is gone.
    suspend fun row(owner: GrokSendOwner, blockId: String): GrokBlock?

    // Block-targeted writers, staging and upload.
    fun patch(owner: GrokSendOwner, blockId: String, transform: (GrokBlock) -> GrokBlock)
    /**
     * Nullable result: callers must handle staging that yields nothing.
     */
    suspend fun stage(account: String, attachmentId: String, bytes: ByteArray): String?
    suspend fun read(account: String, path: String): ByteArray?
    suspend fun upload(owner: GrokSendOwner, bytes: ByteArray, filename: String, mimeType: String): String

    // Key for one attachment's upload, scoped to the owner's account and session.
    fun preUploadKey(owner: GrokSendOwner, attachmentId: String): String =
        "${owner.account}|${owner.sessionId}|$attachmentId"

    // Transport.
    suspend fun send(owner: GrokSendOwner, raw: String, requestId: String): GrokSendAttempt
    /**
     * The returned owner is not required to equal the one passed in.
     */
    suspend fun create(owner: GrokSendOwner, blockId: String): GrokSendOwner?
}
