package com.belmevo.app.ui.codex

/** Outcome of a bridge reachability probe. */
private enum class BridgeProbeResult {
    ONLINE,
    BRIDGE_OFFLINE,
    UNREACHABLE,
}
