/*
 * Tags which way a transfer moves, either Outgoing or Incoming.
 */
package com.belmevo.app.ui.remote.files

enum class RemoteFileTransferDirection { Outgoing, Incoming }
