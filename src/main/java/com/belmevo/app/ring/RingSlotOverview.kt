/*
 * Holds the ring's binding state for endpoints 1 and 2 and turns it into multi-line status text in
 * Chinese or English. The first line of detail comes from the binding and the name. It then adds
 * either a staleness line, a not-selected line, or connection and readiness lines.
 */
package com.belmevo.app.ring

/** Profile overview reported by the ring. [selected] identifies the currently
 * connected endpoint.
 */
data class RingSlotOverview(
    val selected: Int,
    val boundMask: Int,
    val flags: Int,
    val phoneName: String,
    val macName: String,
    val fresh: Boolean,
    val observedAt: Double,
) {
    /**
     * Endpoint n maps to bit n-1 of boundMask, so endpoint 2 counts as bound when bit 0x02 is set.
     */
    fun bound(endpoint: Int): Boolean = boundMask and (1 shl (endpoint - 1)) != 0
    /**
     * Any endpoint other than 1 reads macName.
     */
    fun name(endpoint: Int): String = if (endpoint == 1) phoneName else macName
    fun detail(endpoint: Int, connected: Boolean, zh: Boolean): String {
        val lines = mutableListOf(
            when {
                !bound(endpoint) -> if (zh) "尚未绑定" else "Not bound"
                name(endpoint).isNotEmpty() -> name(endpoint)
                zh -> "已绑定，设备名称未提供"
                else -> "Bound; name not provided"
            },
        )
        // Stale data or a missing connection stops after one caveat line. Flag lines therefore
        // appear only when the state is fresh and connected.
        if (!fresh || !connected) {
            lines += if (zh)
                "上次确认的绑定；当前档位与连接尚未更新"
            else
                "Last confirmed binding; current switch and connection unknown"
            return lines.joinToString("\n")
        }
        if (selected != endpoint) {
            lines += if (zh)
                "未选中 · 绑定保留，当前不连接此档"
            else
                "Not selected · binding retained; this endpoint is not connected"
            return lines.joinToString("\n")
        }
        lines += if (zh) "拨杆在此档 · 已连接" else "Physical switch here · connected"
        // Only the first matching flag is shown, in this order. With flags 0x05, for example,
        // Recording wins over the ready bit 0x01.
        lines += when {
            flags and 0x04 != 0 -> if (zh) "正在录音" else "Recording"
            flags and 0x08 != 0 -> if (zh) "正在升级，暂停输入" else "Updating; input paused"
            flags and 0x80 != 0 -> if (zh)
                "戒指空间已满；取回或删除已有录音后重试"
            else
                "Ring storage is full; retrieve or delete recordings before retrying"
            flags and 0x01 != 0 -> if (zh) "语音接收就绪，绿灯后说话" else "Voice ready; speak after the green light"
            else -> if (zh) "暂不能开始新录音；检查接收位置和设备状态" else "New recording unavailable; check destination and device status"
        }
        return lines.joinToString("\n")
    }
}
