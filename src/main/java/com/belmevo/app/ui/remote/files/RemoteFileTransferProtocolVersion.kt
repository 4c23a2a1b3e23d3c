/*
 * Names the two file transfer protocol versions; declaration order makes V1 compare below V2.
 */
package com.belmevo.app.ui.remote.files

enum class RemoteFileTransferProtocolVersion { V1, V2 }
