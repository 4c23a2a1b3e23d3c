package com.belmevo.app.data.model

// Capabilities advertised by the bridge.
data class CCBridgeCapabilities(
    val protocolVersion: Int,
    /** Whether the bridge can atomically create a turn. */
    val atomicCreateTurn: Boolean,
    /** Approval kinds the bridge can resolve. */
    val approvalKinds: List<String>,
    /** Whether a desktop follower is connected. */
    val desktopFollower: Boolean,
    /** Runtimes available on the bridge. */
    val runtimes: List<String>,
    /** Whether encrypted turns can be created atomically. */
    val encryptedAtomicCreate: Boolean = false,
    /** Supported end-to-end encryption envelope versions. */
    val e2eVersions: List<Int>
)
