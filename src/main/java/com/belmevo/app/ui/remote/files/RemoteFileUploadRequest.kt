/*
 * Describes one upload of a local source into a remote directory, with a conflict strategy that
 * defaults to KeepBoth.
 */
package com.belmevo.app.ui.remote.files

data class RemoteFileUploadRequest(
    val source: RemoteFileLocalSource,
    val remoteDirectory: String,
    val conflict: RemoteFileConflictStrategy = RemoteFileConflictStrategy.KeepBoth,
    val usesReceiverDefault: Boolean = false,
) {
    companion object {
        /**
         * Leaves remoteDirectory empty and sets usesReceiverDefault to true, using the conflict
         * strategy passed in or KeepBoth.
         */
        fun receiverDefault(
            source: RemoteFileLocalSource,
            conflict: RemoteFileConflictStrategy = RemoteFileConflictStrategy.KeepBoth,
        ): RemoteFileUploadRequest {
            // No directory is given; the receiver chooses its default one.
            return RemoteFileUploadRequest(
                source = source,
                remoteDirectory = "",
                conflict = conflict,
                usesReceiverDefault = true,
            )
        }
    }
}
