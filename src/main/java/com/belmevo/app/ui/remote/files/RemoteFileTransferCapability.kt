/*
 * Holds the feature strings a host advertises for file transfer and decides, from a host's feature
 * list, whether file transfer is available and which protocol version to use.
 */
package com.belmevo.app.ui.remote.files

object RemoteFileTransferCapability {
    const val SCOPE = "file"
    const val CHANNEL_LABEL = "file"
    const val V1 = "file.transfer.v1"
    const val V2 = "file.transfer.v2"
    const val FILE_ONLY_SESSION = "session.fileOnly.v1"

    /**
     * A null list counts as unsupported, and a host that lists only V2 still qualifies.
     */
    fun hostSupportsFileTransfer(hostFeatures: List<String>?): Boolean =
        hostFeatures?.contains(V1) == true || hostSupportsV2(hostFeatures)

    fun hostSupportsV2(hostFeatures: List<String>?): Boolean =
        hostFeatures?.contains(V2) == true

    fun negotiatedVersion(
        hostFeatures: List<String>?,
        controllerSupportsV2: Boolean = true,
    ): RemoteFileTransferProtocolVersion =
        if (controllerSupportsV2 && hostSupportsV2(hostFeatures)) {
            RemoteFileTransferProtocolVersion.V2
        } else {
            RemoteFileTransferProtocolVersion.V1
        }
}
