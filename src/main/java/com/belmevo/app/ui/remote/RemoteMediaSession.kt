package com.belmevo.app.ui.remote

/**
 * These are private, so only code in this file can read them.
 */
private const val RESTART_FEATURE = "ice.restartRequest.v1"

private const val CONTROL_READY_FEATURE = "control.readyRequest.v1"

private const val PEER_FAILED = "webrtc_peer_failed"

private const val DELETE_KEY = 51
