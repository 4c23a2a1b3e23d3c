package com.belmevo.app.ui.components

/**
 * agent presence 的呈现视图。
 *
 * - `observed`:是否已观测到 presence。
 * - `online`:各引擎的在线状态。
 * - `lastConfirmedOnline`:各引擎最后确认的云在线状态,未知时为 `null`。
 */
data class AgentPresenceView(
    val observed: Boolean = false,
    val online: Map<String, Boolean> = emptyMap(),
    val lastConfirmedOnline: Map<String, Boolean?> = emptyMap(),
) {
    /**
     * 以 `fallback`、`selected` 与该引擎最后确认的云在线状态,
     * 经 [AgentBridgeChainPolicy.modeRowOnline] 判定是否可用。
     */
    fun available(engine: String, fallback: Boolean, selected: Boolean): Boolean =
        AgentBridgeChainPolicy.modeRowOnline(
            circle2Online = fallback,
            selected = selected,
            lastConfirmedOnline = lastConfirmedOnline[engine],
        )

    /** 优先使用 `own`;为 null 时回退该引擎最后确认的云在线状态。*/
    fun cloudAnswer(engine: String, own: Boolean?): Boolean? =
        own ?: lastConfirmedOnline[engine]
}
