package com.belmevo.app.ui.computer

/** An outgoing image attachment for a computer turn. */
data class ComputerOutgoingImage(val url: String, val mimeType: String, val filename: String)
