package com.belmevo.app.ui.components

internal object AgentBridgeChainPolicy {

    /** Per-mode list dot.
     *  Selected mode (or no remembered verdict) → the live verdict [circle2Online].
     *  Non-selected → last confirmed verdict (may be stale). */
    fun modeRowOnline(
        circle2Online: Boolean,
        selected: Boolean,
        lastConfirmedOnline: Boolean?,
    ): Boolean =
        if (selected || lastConfirmedOnline == null) circle2Online
        else lastConfirmedOnline

    /**
     * UNREACHABLE and PROBING both read as UNKNOWN, so only a CONFIRMED_OFFLINE probe can turn
     * hop2 OFFLINE.
     */
    fun hop2(probe: Probe, @Suppress("UNUSED_PARAMETER") phoneReachesServer: Boolean): Hop2 = when (probe) {
        Probe.ONLINE -> Hop2.ONLINE
        Probe.UNREACHABLE, Probe.PROBING -> Hop2.UNKNOWN
        Probe.CONFIRMED_OFFLINE -> Hop2.OFFLINE
    }

    /** Phone→server hop is UP when either the phone or the probe reached the server. */
    fun hop1(phoneReachesServer: Boolean, probeReachedServer: Boolean, phoneConnecting: Boolean): Hop1 = when {
        phoneReachesServer || probeReachedServer -> Hop1.UP
        phoneConnecting -> Hop1.CONNECTING
        else -> Hop1.DOWN
    }

    /**
     * Header light as a pure function of [hop1] (phone→server) and [hop2] (CLI→server).
     *
     *   GREEN  iff hop1 UP && hop2 ONLINE
     *   AMBER  iff hop1 CONNECTING && hop2 ONLINE, or hop1 UP && hop2 UNKNOWN
     *   RED    otherwise
     */
    fun headerLight(hop1: Hop1, hop2: Hop2): HeaderLight = when {
        // Checked in order: a CONNECTING phone with hop2 UNKNOWN or OFFLINE falls through to RED,
        // as does any DOWN hop1.
        hop1 == Hop1.UP && hop2 == Hop2.ONLINE -> HeaderLight.GREEN
        hop1 == Hop1.CONNECTING && hop2 == Hop2.ONLINE -> HeaderLight.AMBER
        hop1 == Hop1.UP && hop2 == Hop2.UNKNOWN -> HeaderLight.AMBER
        else -> HeaderLight.RED
    }

    /** Maps the latched cloud answer to hop2: no answer yet reads as UNKNOWN. */
    fun hop2FromCloudAnswer(lastCloudOnline: Boolean?): Hop2 = hop2(
        when (lastCloudOnline) {
            false -> Probe.CONFIRMED_OFFLINE
            true -> Probe.ONLINE
            null -> Probe.UNREACHABLE
        },
        true,
    )

    /**
     * True only for GREEN. Since false maps to DOWN and never CONNECTING, the pill has no amber
     * case, and any hop2 other than ONLINE yields false.
     */
    fun pill(hop1Online: Boolean, hop2: Hop2): Boolean =
        headerLight(if (hop1Online) Hop1.UP else Hop1.DOWN, hop2) == HeaderLight.GREEN

    fun hop2(
        isProbing: Boolean,
        isOnline: Boolean,
        isConfirmedOffline: Boolean,
        phoneReachesServer: Boolean,
    ): Hop2 =
        hop2(
            when {
                // A known result outranks an in-flight probe, and online outranks confirmed
                // offline when both flags are set.
                isOnline -> Probe.ONLINE
                isConfirmedOffline -> Probe.CONFIRMED_OFFLINE
                isProbing -> Probe.PROBING
                else -> Probe.UNREACHABLE
            },
            phoneReachesServer,
        )

    fun footerAction(hop1: Hop1, hop2: Hop2): FooterAction = when {
        // Refresh applies only when the phone reaches the server but the CLI is not confirmed
        // online. For example, UP with UNKNOWN gives Refresh, while CONNECTING with OFFLINE gives
        // Reconnect.
        hop2 != Hop2.ONLINE && hop1 == Hop1.UP -> FooterAction.REFRESH_STATUS
        else -> FooterAction.RECONNECT_PHONE
    }

    fun footerTitle(action: FooterAction, isZh: Boolean): String =
        when (action) {
            FooterAction.REFRESH_STATUS -> if (isZh) "刷新状态" else "Refresh"
            FooterAction.RECONNECT_PHONE -> if (isZh) "重新连接" else "Reconnect"
        }

    enum class Hop1 { UP, CONNECTING, DOWN }
    enum class Hop2 { ONLINE, OFFLINE, UNKNOWN }
    enum class HeaderLight { GREEN, AMBER, RED }
    enum class FooterAction { RECONNECT_PHONE, REFRESH_STATUS }
    enum class Probe { ONLINE, CONFIRMED_OFFLINE, UNREACHABLE, PROBING }

    /** Verdict after a cloud answer or a transport miss. */
    enum class MissVerdict { KEEP_ONLINE, STILL_CHECKING, CONFIRMED_OFFLINE }

    fun afterCloudAnswer(bridgeOnline: Boolean): MissVerdict =
        if (bridgeOnline) MissVerdict.KEEP_ONLINE else MissVerdict.CONFIRMED_OFFLINE

    /** A transport miss keeps the previous verdict; with none, it is still checking. */
    fun afterTransportMiss(
        lastWasOnline: Boolean,
        lastWasConfirmedOffline: Boolean = false,
    ): MissVerdict = when {
        // When both flags are true, online wins.
        lastWasOnline -> MissVerdict.KEEP_ONLINE
        lastWasConfirmedOffline -> MissVerdict.CONFIRMED_OFFLINE
        else -> MissVerdict.STILL_CHECKING
    }

    /** Classifier for an unsuccessful BRIDGE_AGENT_* RPC. Only a message mentioning
     *  `bridge_offline` counts as daemon-offline; `e2e_bridge_context_unavailable` and
     *  any `cursor_desktop_bridge` error never do. The status code is not consulted. */
    fun isBridgeOfflineRpc(status: Int?, message: String?): Boolean {
        // A null message counts as empty and never reads as offline. Lowercasing makes the match
        // case-insensitive, and the exclusions win even when bridge_offline also appears.
        val m = (message ?: "").lowercase()
        return !m.contains("e2e_bridge_context_unavailable") &&
            !m.contains("cursor_desktop_bridge") &&
            m.contains("bridge_offline")
    }

    /** Only an explicit daemon-offline answer can demote the cached poll verdict;
     *  every other failure preserves the previous value. */
    fun lastCloudOnlineAfterRpc(
        previous: Boolean?,
        status: Int?,
        message: String?,
    ): Boolean? =
        if (isBridgeOfflineRpc(status, message)) false else previous

}
