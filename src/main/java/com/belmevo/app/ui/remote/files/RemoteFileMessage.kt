/*
 * Defines the closed set of messages used in a remote file session, each a data class or data
 * object, so equality, hashing and toString come from the fields. Requests and replies are paired
 * by a shared requestId (list, scan, mkdir, rename, delete, exists) or by a transfer id (offer,
 * accept, put, get, eof, done). isV2Only sorts any message into one of two protocol groups with a
 * single chain of type checks.
 */
package com.belmevo.app.ui.remote.files

import java.util.UUID

/**
 * isV2Only is true for 19 of the 30 subtypes. Ignored, ListRequest, Listing, ListFailed, Fetch,
 * Accept, Reject, Cancel, Reveal, Done and Offer give false, and so does any new subtype until it
 * is added to the chain.
 */
sealed interface RemoteFileMessage {
    // Messages that only exist in the v2 protocol.
    val isV2Only: Boolean
        get() =
            this is Ls ||
                this is LsResult ||
                this is Mkdir ||
                this is Rename ||
                this is Delete ||
                this is OpDone ||
                this is OpFailed ||
                this is Exists ||
                this is ExistsResult ||
                this is Scan ||
                this is ScanResult ||
                this is Put ||
                this is Get ||
                this is Eof ||
                this is Pause ||
                this is Skipped ||
                this is Failed ||
                this is TaskEnd ||
                this is Hashing

    /**
     * Carries no data, so every reference is the same instance and toString prints just its name.
     */
    data object Ignored : RemoteFileMessage

    /**
     * Path is a list of segments here and in Fetch, while the v2 messages carry it as one String.
     */
    data class ListRequest(val requestId: UUID, val root: RemoteFileRoot, val path: List<String>) : RemoteFileMessage

    data class Listing(val requestId: UUID, val listing: RemoteFileListing) : RemoteFileMessage
    data class ListFailed(val requestId: UUID, val reason: RemoteFileFailure) : RemoteFileMessage
    data class Fetch(val id: UUID, val root: RemoteFileRoot, val path: List<String>) : RemoteFileMessage

    /**
     * Offset is a Long like Offer.size, unlike the Int offsets of Ls and Scan.
     */
    data class Accept(val id: UUID, val offset: Long) : RemoteFileMessage
    data class Reject(val id: UUID, val reason: RemoteFileFailure) : RemoteFileMessage
    data class Cancel(val id: UUID) : RemoteFileMessage
    data class Reveal(val id: UUID) : RemoteFileMessage
    data class Done(val id: UUID, val savedName: String) : RemoteFileMessage
    /**
     * Unlike its neighbours Accept through Done, Failed counts as v2-only.
     */
    data class Failed(val id: UUID, val reason: RemoteFileFailure) : RemoteFileMessage

    data class Offer(val id: UUID, val name: String, val size: Long, val sha256: String) : RemoteFileMessage
    data class Put(val put: RemoteFilePut) : RemoteFileMessage
    data class Get(val id: UUID, val task: UUID, val path: String) : RemoteFileMessage
    data class Eof(val id: UUID, val sha256: String) : RemoteFileMessage
    data class Pause(val id: UUID) : RemoteFileMessage
    data class TaskEnd(val end: RemoteFileTaskEnd) : RemoteFileMessage

    data class Ls(val requestId: UUID, val path: String, val offset: Int) : RemoteFileMessage
    data class LsResult(
        val requestId: UUID,
        val path: String,
        val entries: List<RemoteFileEntry>,
        val offset: Int,
        val total: Int,
    ) : RemoteFileMessage

    data class Scan(val requestId: UUID, val path: String, val offset: Int) : RemoteFileMessage
    data class ScanResult(
        val requestId: UUID,
        val items: List<RemoteFileScanItem>,
        val offset: Int,
        val total: Int,
    ) : RemoteFileMessage

    data class Mkdir(val requestId: UUID, val path: String, val name: String) : RemoteFileMessage
    data class Rename(val requestId: UUID, val path: String, val from: String, val to: String) : RemoteFileMessage
    data class Delete(val requestId: UUID, val paths: List<String>) : RemoteFileMessage
    /**
     * Name is nullable, so a caller must handle replies without one.
     */
    data class OpDone(val requestId: UUID, val name: String?) : RemoteFileMessage
    /**
     * A null failedNames and an empty list are distinct values for equality.
     */
    data class OpFailed(val requestId: UUID, val reason: RemoteFileFailure, val failedNames: List<String>?) : RemoteFileMessage
    data class Exists(val requestId: UUID, val path: String, val names: List<String>) : RemoteFileMessage
    data class ExistsResult(val requestId: UUID, val existing: List<String>) : RemoteFileMessage

    /**
     * Hashing and Skipped carry only the transfer id.
     */
    data class Hashing(val id: UUID) : RemoteFileMessage
    data class Skipped(val id: UUID) : RemoteFileMessage
}
