/*
 * Describes which file-transfer features apply under a negotiated protocol version. Two fixed
 * presets cover the supported cases, and forVersion picks one preset from the version value.
 */
package com.belmevo.app.ui.remote.files

data class RemoteFileTransferCapabilities(
    val canBrowseAnyPath: Boolean,
    val canMutate: Boolean,
    val canPause: Boolean,
    val canSendFolders: Boolean,
    val maxFileBytes: Long?,
    val canChooseDestination: Boolean,
) {
    companion object {
        /**
         * V1 turns every feature flag off and caps each file at 2_147_483_648 bytes, which is
         * 2^31.
         */
        val V1 =
            RemoteFileTransferCapabilities(
                canBrowseAnyPath = false,
                canMutate = false,
                canPause = false,
                canSendFolders = false,
                // 2 GiB per-file limit
                maxFileBytes = 2_147_483_648L,
                canChooseDestination = false,
            )

        /**
         * V2 turns on every flag and leaves maxFileBytes null rather than setting a number.
         */
        val V2 =
            RemoteFileTransferCapabilities(
                canBrowseAnyPath = true,
                canMutate = true,
                canPause = true,
                canSendFolders = true,
                maxFileBytes = null,
                canChooseDestination = true,
            )

        /**
         * Only V2 maps to the V2 preset; every other version value falls back to V1.
         */
        fun forVersion(version: RemoteFileTransferProtocolVersion): RemoteFileTransferCapabilities =
            if (version == RemoteFileTransferProtocolVersion.V2) V2 else V1
    }
}
