/*
 * Maps a server connection payload to one CursorConnectionPhase through checks whose order decides
 * the result. Fatal reason codes come first. Then come either the Desktop Bridge capability and
 * security flags or a bare serviceReady flag. After those come waiting reason codes and transport
 * flags, with LAUNCHING as the fallback, so an empty payload resolves to LAUNCHING. Runtime fields
 * come from selectedRuntime (or selected), and local supplies fallbacks for the capability flags.
 */
package com.belmevo.app.ui.cursor

import org.json.JSONObject

/**
 * Converts the server's connection payload into one app-side state.
 */
object CursorConnectionPolicy {
    fun resolve(payload: JSONObject): CursorConnectionPhase {
        // If neither key holds an object, every value read from selected below is null and only
        // top-level or local data can decide the phase.
        val selected = payload.optJSONObject("selectedRuntime") ?: payload.optJSONObject("selected")
        val local = payload.optJSONObject("local")
        val capabilities = selected?.optJSONObject("capabilities")
        // A top-level reason takes precedence over the selected runtime's reason.
        val reason = payload.nullableString("reason") ?: selected?.nullableString("reason")
        val kind = selected?.nullableString("runtimeKind")
        val protocol = selected?.nullableString("protocol")
        // Any single signal marks a Desktop Bridge runtime; for example, a local object holding
        // only a desktopStatus key qualifies, even if its value is null, because has() checks only
        // the key.
        val isDesktopBridge = kind == "desktop" || protocol == "desktop_bridge" ||
            reason?.startsWith("cursor_desktop_bridge_") == true || local?.has("desktopStatus") == true
        // These reasons win over every flag; for example, reason cursor_desktop_bridge_disabled
        // with serviceReady true still yields DESKTOP_ACCESS_REQUIRED.
        if (reason == "cursor_server_unreachable") return CursorConnectionPhase.SERVER_UNREACHABLE
        if (reason == "cursor_desktop_not_installed") return CursorConnectionPhase.CURSOR_DESKTOP_MISSING
        if (reason == "cursor_desktop_bridge_unsupported") return CursorConnectionPhase.UNSUPPORTED
        if (reason == "cursor_desktop_bridge_disabled") return CursorConnectionPhase.DESKTOP_ACCESS_REQUIRED

        val serviceReady = payload.optBoolean("serviceReady", false)
        // The chain falls through only on null, so an explicit false stops it; runtimeReady false
        // with desktopReady true gives false.
        val runtimeReady = selected?.nullableBoolean("runtimeReady")
            ?: selected?.nullableBoolean("desktopReady")
            ?: selected?.nullableBoolean("acpReady")
        // This capability and the two after it fall back to local only when the capabilities key
        // is missing, null or the capabilities object is absent.
        val configured = capabilities?.nullableBoolean("configured") ?: local?.nullableBoolean("desktopBridgeConfigured")
        val canList = capabilities?.nullableBoolean("canList") ?: local?.nullableBoolean("desktopCanList")
        val canSend = capabilities?.nullableBoolean("canSend") ?: local?.nullableBoolean("desktopCanSend")
        val policyAcknowledged = selected?.nullableBoolean("policyAcknowledged")
        val firstSnapshotPersisted = selected?.nullableBoolean("firstSnapshotPersisted")
        if (isDesktopBridge) {
            // Desktop Bridge runtimes are resolved from their capability, security and readiness flags.
            if (capabilities?.nullableBoolean("supported") == false) return CursorConnectionPhase.UNSUPPORTED
            if (configured == false) return CursorConnectionPhase.DESKTOP_ACCESS_REQUIRED
            if (policyAcknowledged == false) return CursorConnectionPhase.E2E_POLICY_PENDING
            if (firstSnapshotPersisted == false) return CursorConnectionPhase.SNAPSHOT_PENDING
            // With serviceReady, a missing canSend still gives READY; only an explicit false
            // downgrades to READ_ONLY.
            if (serviceReady) return if (canSend == false) CursorConnectionPhase.READ_ONLY else CursorConnectionPhase.READY
            // Without serviceReady, all flags must be explicitly true; canList and runtimeReady
            // true with canSend missing gives READ_ONLY rather than READY. If either is not true,
            // the reason checks below decide.
            if (canList == true && runtimeReady == true) {
                return if (canSend == true) CursorConnectionPhase.READY else CursorConnectionPhase.READ_ONLY
            }
        } else if (serviceReady) {
            // Non-bridge runtimes become READY on serviceReady alone, ignoring the capability
            // flags.
            return CursorConnectionPhase.READY
        }

        if (reason in setOf(
                "cursor_mac_app_offline",
                "cursor_mac_offline",
                "cursor_bridge_not_connected",
                "cursor_control_computer_required",
            )) return CursorConnectionPhase.BRIDGE_MISSING

        // Known reason codes identify waiting states even when a runtime object is absent or sparse.
        if (reason == "cursor_transport_connecting" ||
            reason == "cursor_desktop_bridge_offline" ||
            reason == "cursor_account_mismatch" ||
            reason == "cursor_login_required" ||
            reason == "cursor_auth_unknown" ||
            reason == "cursor_acp_unavailable" ||
            reason == "cursor_desktop_bridge_unavailable" ||
            reason == "cursor_desktop_not_running" ||
            reason == "cursor_agent_not_installed") return CursorConnectionPhase.LAUNCHING
        if (reason == "cursor_policy_pending") return CursorConnectionPhase.E2E_POLICY_PENDING
        if (reason == "cursor_snapshot_pending") return CursorConnectionPhase.SNAPSHOT_PENDING
        // optBoolean treats a missing transportConnected as false; the runtime, policy and
        // snapshot checks run in that order, so a runtime that is not ready hides the pending
        // security states.
        if (selected?.optBoolean("transportConnected") == true && runtimeReady == false) return CursorConnectionPhase.LAUNCHING
        if (selected?.optBoolean("transportConnected") == true && policyAcknowledged == false) return CursorConnectionPhase.E2E_POLICY_PENDING
        if (selected?.optBoolean("transportConnected") == true && firstSnapshotPersisted == false) return CursorConnectionPhase.SNAPSHOT_PENDING
        return CursorConnectionPhase.LAUNCHING
    }
}
