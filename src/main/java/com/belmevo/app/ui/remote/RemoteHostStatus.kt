/*
 * Maps a RemoteHost's online, reachable and availability fields to one of six fixed states, each
 * carrying English and Chinese title and detail text. resolve picks the state. The UI then asks
 * that state for title, detail, discoveryTitle or setupGuidance, and the optional computerOnline
 * and platform arguments replace the fixed text for Offline and NeedsPermission. freshnessDeadline
 * separately decides how long a received status may be shown before it counts as stale.
 */
package com.belmevo.app.ui.remote

/**
 * Each state is a data object, so the == checks in the members below compare against these
 * singletons rather than against field values.
 */
sealed class RemoteHostStatus(
    private val titleEn: String,
    private val titleZh: String,
    private val detailEn: String,
    private val detailZh: String,
) {
    /** Whether this Host may be opened or controlled. */
    val canConnect: Boolean get() = this == Ready

    /** Whether the Host still needs setup or is preparing before it can be controlled. */
    val needsAttention: Boolean
        get() = this == Preparing || this == NeedsPermission || this == RestartRequired

    fun title(chinese: Boolean, computerOnline: Boolean? = null): String {
        // Only Offline reacts to computerOnline; a null value keeps the fixed Offline title, so
        // callers without a separate presence signal get the generic text.
        if (this == Offline && computerOnline != null) {
            return if (computerOnline) {
                if (chinese) "电脑在线 · 远程控制未连接" else "Computer online · Remote control not connected"
            } else {
                if (chinese) "电脑离线" else "Computer offline"
            }
        }
        return if (chinese) titleZh else titleEn
    }

    fun detail(chinese: Boolean, computerOnline: Boolean? = null, platform: String? = null): String {
        // NeedsPermission never returns its own detail strings; its text comes from the platform
        // resolved from the raw platform string, which may be null.
        if (this == NeedsPermission) {
            return RemoteTargetPlatform.from(platform).setupGuidance(chinese)
        }
        if (this == Offline && computerOnline != null) {
            return if (computerOnline) {
                if (chinese) "电脑在线，远程控制正在自动恢复。" else "The computer is online; remote control is reconnecting."
            } else {
                if (chinese) "暂时联系不上这台电脑。请确认电脑已开机联网，并已打开 Quanemex。" else "This computer can't be reached. Make sure it is on, connected to the internet, and Quanemex is open."
            }
        }
        return if (chinese) detailZh else detailEn
    }

    /** Title for discovery lists: setup states show the computer as online but not yet controllable. */
    fun discoveryTitle(chinese: Boolean, computerOnline: Boolean? = null): String = when (this) {
        NeedsPermission -> if (chinese) "电脑在线 · 完成设置后可远控" else "Computer online · Complete setup to control"
        RestartRequired -> if (chinese) "电脑在线 · 远控设置待生效" else "Computer online · Setup not yet effective"
        Preparing -> if (chinese) "电脑在线 · 正在准备远程连接" else "Computer online · Preparing remote access"
        else -> title(chinese, computerOnline)
    }

    /** Step-by-step setup guidance for a Mac Host; other states and platforms fall back to [detail]. */
    fun setupGuidance(
        chinese: Boolean,
        missingPermissions: List<String>?,
        computerOnline: Boolean? = null,
        platform: String? = null,
    ): String {
        // Ready, Preparing, Offline and Unknown fall through to detail, so they get the same text
        // as the detail view, including the Offline override.
        if (this != NeedsPermission && this != RestartRequired) {
            return detail(chinese, computerOnline, platform)
        }
        // Non-Mac setup states also fall back to detail, which yields platform guidance for
        // NeedsPermission and the fixed restart text for RestartRequired.
        if (RemoteTargetPlatform.from(platform) != RemoteTargetPlatform.MacOS) {
            return detail(chinese, computerOnline, platform)
        }

        // A null list becomes an empty set and duplicates collapse; names other than
        // screenRecording and accessibility are ignored. Example: ["accessibility"] gives four
        // steps: open Quanemex, Accessibility, quit and reopen, automatic update.
        val missing = missingPermissions.orEmpty().toSet()
        val steps = mutableListOf(
            if (chinese) {
                "在这台 Mac 上打开 Quanemex，点击「继续设置」，或进入「设置 → 系统权限」。"
            } else {
                "Open Quanemex on this Mac and choose Continue Setup, or go to Settings → System permissions."
            },
        )
        if ("screenRecording" in missing) {
            steps += if (chinese) "屏幕录制：允许手机查看桌面。" else "Screen Recording: let your phone view the desktop."
        }
        if ("accessibility" in missing) {
            steps += if (chinese) "辅助功能：允许手机操作鼠标和键盘。" else "Accessibility: let your phone use the mouse and keyboard."
        }
        steps += if (chinese) {
            "只需处理电脑上显示的待完成项目。如果对应开关已开启，请保存工作后完全退出 Quanemex，再重新打开。"
        } else {
            "Complete only the outstanding items shown on the Mac. If their switches are already on, save your work, then fully quit and reopen Quanemex."
        }
        steps += if (chinese) {
            "完成后，这里会自动更新为可远程连接。"
        } else {
            "This list updates automatically when remote access is ready."
        }
        // Blank lines separate the steps, and the result always has between three and five
        // paragraphs.
        return steps.joinToString(separator = "\n\n")
    }

    data object Ready : RemoteHostStatus(
        "Ready for remote access",
        "可以远程连接",
        "The computer is connected and ready for remote access.",
        "电脑已连接，可以发起远程连接。",
    )

    data object NeedsPermission : RemoteHostStatus(
        "Remote access setup required",
        "需要完成远控设置",
        "Complete Screen Recording and Accessibility setup on the Mac.",
        "请在 Mac 上完成屏幕录制和辅助功能设置。",
    )

    data object Preparing : RemoteHostStatus(
        "Preparing remote access",
        "正在准备远程连接",
        "The computer is connected and preparing to accept remote connections.",
        "电脑已连接，正在准备接收远程连接。",
    )

    data object RestartRequired : RemoteHostStatus(
        "Restart Quanemex on the computer",
        "需要重启电脑上的 Quanemex",
        "Fully quit and reopen Quanemex on this computer.",
        "请完全退出这台电脑上的 Quanemex，再重新打开。",
    )

    data object Offline : RemoteHostStatus(
        "Remote control not connected",
        "远程控制未连接",
        "Remote control can't reach this computer right now. Make sure it is on and connected to the internet, and that Quanemex is open.",
        "远程控制暂时连不上这台电脑。请确认电脑已开机联网，并已打开 Quanemex。",
    )

    data object Unknown : RemoteHostStatus(
        "Status temporarily unavailable",
        "暂时无法更新状态",
        "The latest status is unavailable. Retrying automatically; you can also refresh.",
        "未获取到最新状态，将自动重试。也可以点击刷新。",
    )

    companion object {
        fun resolve(host: RemoteHost, current: Boolean = true): RemoteHostStatus {
            // A status that is not current is reported as Unknown before any host field is
            // examined.
            if (!current) return Unknown
            // Offline requires both flags to be false; a host that is reachable but not online
            // goes on to the availability check.
            if (!host.online && !host.reachable) return Offline
            // A missing availability state counts as ready, so online then chooses between Ready
            // and Preparing. For example, online=false, reachable=true and a null state give
            // Preparing. Unrecognised state strings give Unknown.
            return when (host.availability?.state) {
                "ready", null -> if (host.online) Ready else Preparing
                "needs_permission" -> NeedsPermission
                "restart_required" -> RestartRequired
                else -> Unknown
            }
        }

        /**
         * Status stays fresh for at most 30 seconds after it was received, or until its expiry if
         * that comes sooner. A non-finite expiry makes the status stale at once.
         */
        fun freshnessDeadline(receivedAt: Long, expiresAt: Double?): Long {
            // Example: receivedAt 1000 gives 31000 by default; expiresAt 20000.0 lowers it to
            // 20000, while 50000.0 leaves it at 31000.
            val defaultDeadline = receivedAt + 30_000L
            if (expiresAt == null) return defaultDeadline
            if (!expiresAt.isFinite()) return receivedAt
            // toLong drops any fractional part, and expiresAt must use the same clock units as
            // receivedAt for the minimum to compare like with like.
            val requestedDeadline = expiresAt.toLong()
            return minOf(defaultDeadline, requestedDeadline)
        }
    }
}
