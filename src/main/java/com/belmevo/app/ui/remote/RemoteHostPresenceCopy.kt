/*
 * Produces English or Chinese status text for a host by resolving its RemoteHostStatus, plus a
 * sync line for this phone.
 */
package com.belmevo.app.ui.remote

internal object RemoteHostPresenceCopy {
    fun canConnect(host: RemoteHost) =
        RemoteHostStatus.resolve(host).canConnect

    fun statusText(
        host: RemoteHost,
        chinese: Boolean,
    ) =
        RemoteHostStatus.resolve(host).title(chinese)

    fun offlineHint(
        host: RemoteHost,
        chinese: Boolean,
    ) =
        RemoteHostStatus.resolve(host).detail(chinese, platform = host.platform)

    /**
     * Any non-null statusReceivedAt, even zero, counts as synced; only null gives the unavailable
     * text.
     */
    fun thisPhoneStatus(
        statusReceivedAt: Long?,
        chinese: Boolean,
    ) = if (statusReceivedAt != null) {
        if (chinese) "设备状态已同步" else "Device status synced"
    } else {
        if (chinese) "暂时无法更新状态" else "Status temporarily unavailable"
    }
}
