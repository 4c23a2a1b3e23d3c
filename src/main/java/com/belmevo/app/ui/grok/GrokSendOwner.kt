package com.belmevo.app.ui.grok

// One send's identity: the account, session, source device and working directory
// it belongs to.
data class GrokSendOwner(
    val account: String,
    val sessionId: String,
    val sourceDeviceId: String,
    val cwd: String = "",
)
