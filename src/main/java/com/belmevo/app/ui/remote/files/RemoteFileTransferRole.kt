/*
 * Tells apart the controller and host roles in a remote file transfer; only a host carries state.
 */
package com.belmevo.app.ui.remote.files

sealed interface RemoteFileTransferRole {
    data object Controller : RemoteFileTransferRole

    class Host(
        val browser: RemoteFileBrowsing?,
        val reveal: (String) -> Unit = {},
    ) : RemoteFileTransferRole
}
