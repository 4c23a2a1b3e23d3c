package com.belmevo.app.util

import com.belmevo.app.ui.computerfocus.ComputerFocusAttention
import com.belmevo.app.ui.computerfocus.ComputerFocusHintPolicy

/**
 * User-facing copy in English and Chinese, picked by [isZh].
 */
object L10n {

    // ── Agents — Harness ──────────────────────────────────────────

    val harnessRefresh: String get() = s("Refresh Harness jobs and agents", "刷新工单和智能体")
    val harnessWorkspace: String get() = s("Workspace", "工作区")
    val harnessTaskPlaceholder: String get() = s("Describe a task for your Mac…", "描述一个要在 Mac 上完成的任务…")
    val harnessAgents: String get() = s("Agents", "智能体")
    val harnessExpandAgents: String get() = s("Expand agent preferences", "展开智能体选择")
    val harnessCollapseAgents: String get() = s("Collapse agent preferences", "收起智能体选择")
    val harnessTaskDecides: String get() = s("Task decides", "按任务选择")
    fun harnessPreferredCount(count: Int): String =
        s("$count preferred", "优先 $count 个")
    val harnessMacOffline: String get() = s("Mac offline", "Mac 离线")
    val harnessNotInstalled: String get() = s("Not installed", "未安装")
    val harnessSignedOut: String get() = s("Signed out", "未登录")
    val harnessPolicyUnavailable: String get() = s("Policy unavailable", "策略不支持")
    val harnessFolderUnavailable: String get() = s("Folder unavailable", "目录不可用")
    val harnessAvailable: String get() = s("available", "可用")
    val harnessPreferred: String get() = s("preferred", "优先")
    val harnessUsageUnavailable: String get() = s("usage unavailable", "用量未知")
    /**
     * The percent is printed unchecked with a literal % sign, so 42 gives "42% remaining".
     */
    fun harnessUsageRemaining(percent: Int): String =
        s("$percent% remaining", "剩余 $percent%")
    val remoteControlEyebrow: String get() = s("Built for Vibe Coding", "专为 Vibe Coding 的")
    val remoteControl: String get() = s("Remote Control", "远程控制")

    val remoteControlSubtitle: String
        get() = s("Securely connect to your computer from your phone", "从手机安全连接你的电脑")

    val remoteAllDevices: String get() = s("All Devices", "全部设备")
    val remoteThisDevice: String get() = s("This Device", "这台设备")
    val remoteThisPhone: String get() = s("This Android", "本机")
    val remoteMyMacs: String get() = s("My Computers", "我的电脑")
    val remoteLookingForMacs: String get() = s("Looking for computers on your account…", "正在查找同账号的电脑…")
    val remoteNoMac: String get() = s("No Computer Found", "尚未发现电脑")

    val remoteNoMacHint: String
        get() = s(
            "Open Quanemex on your computer and sign in to the same account. It will appear here automatically.",
            "在电脑上打开 Quanemex 并登录同一账号，它会自动出现在这里。",
        )

    val remotePrivacyFooter: String
        get() = s(
            "Screen video and control input use an encrypted connection. Quanemex Cloud does not store your desktop video.",
            "桌面画面和控制输入通过加密链路传输；Quanemex Cloud 不存储你的桌面画面。",
        )

    val remoteLoadFailed: String get() = s("Could not load remote computers.", "无法加载远程电脑。")
    val remoteMacListUnavailable: String get() = s("Could not load computers", "暂时无法加载电脑")

    val remoteLoadFailedFooter: String
        get() = s("Your last synced devices remain available. You can retry anytime.", "当前仍显示上次同步的设备，你可以随时重试。")

    val remoteConnectMac: String get() = s("Connect to This Computer", "连接这台电脑")
    val remotePrivacyActive: String get() = s("Privacy screen on", "防窥中")
    val remotePrivacyUnlock: String get() = s("Unlock screen", "解除防窥")
    val remotePrivacyUnlocking: String get() = s("Unlocking…", "正在解除…")
    val remotePrivacyUnlocked: String get() = s("Unlocked", "已解除")
    val remotePrivacyWaiting: String get() = s("Sent — waiting for the Mac", "已发送，等待 Mac 确认")
    val remotePrivacyFailed: String get() = s("Couldn't unlock — try again", "解除失败，请重试")
    val remotePrivacyHostOffline: String get() = s("The Mac is offline", "Mac 不在线，无法解除")
    val remoteMacSettings: String get() = s("Computer Settings", "电脑设置")
    val remoteOnlineNow: String get() = s("Online now", "现在在线")
    val remoteOffline: String get() = s("Currently offline", "当前离线")
    val remoteConnectingQuanemex: String get() = s("Connecting to Quanemex…", "正在连接 Quanemex…")
    val remoteComputerName: String get() = s("Computer name", "电脑名称")
    val remoteSaveName: String get() = s("Save Name", "保存名称")

    val remoteQuality: String get() = s("Quality", "画质")
    val remoteQualityResponsive: String get() = s("Responsive", "流畅")
    val remoteQualityBalanced: String get() = s("Automatic (Default)", "自动（默认）")
    val remoteQualitySharp: String get() = s("Sharp", "清晰")

    /**
     * The resolutions and frame rates here are plain copy that nothing checks. Both languages
     * quote the same figures, so they must change together.
     */
    val remoteQualityFooter: String
        get() = s(
            "Automatic is 2560 / 30 fps, Responsive 1280 / 60, Sharp 3840 / 60. The chosen profile stays put; the network does not lower frame rate or shrink the picture. Changes apply to the next connection.",
            "自动档 2560／30 帧，流畅档 1280／60 帧，清晰档 3840／60 帧。选定档位固定发送，不按网络估计降帧或缩图。更改在下次连接生效。",
        )

    val remoteRecentSessions: String get() = s("Recent Sessions", "最近会话")
    val remoteNoRecentSessions: String get() = s("No recent sessions", "暂无连接记录")
    val remoteWaitingVideo: String get() = s("Waiting for Video", "正在等待画面")
    val remoteWaitingApproval: String get() = s("Waiting for Computer confirmation", "正在等待电脑确认")
    val remoteViewing: String get() = s("Viewing", "正在观看")
    val remoteControlling: String get() = s("Controlling", "正在控制")
    val remoteEndSession: String get() = s("End Session", "结束会话")
    val remoteClipboardSync: String get() = s("Sync clipboard", "同步剪贴板")
    val remoteClipboardSyncFooter: String
        get() = s("Sync copied text and images between computer and phone", "电脑和手机之间同步复制的文字和图片")
    val remoteClipboardReceived: String get() = s("Copied from computer", "已同步电脑剪贴板")
    val remoteClipboardPeerTooLarge: String get() = s("Computer clipboard is too large to sync", "电脑剪贴板内容过大，未同步")
    val remoteClipboardPaste: String get() = s("Paste to computer", "粘贴到电脑")
    val remoteClipboardSending: String get() = s("Sending to computer…", "正在发送到电脑…")
    val remoteClipboardDelivered: String get() = s("Copied to computer clipboard", "已复制到电脑剪贴板")
    val remoteClipboardSendFailed: String get() = s("Couldn't send to computer", "发送到电脑失败")
    val remoteClipboardTooLarge: String get() = s("Too large to send", "内容过大，无法发送")
    val remoteClipboardEmpty: String get() = s("Clipboard is empty", "剪贴板为空")
    val remoteClipboardReceiveFailed: String get() = s("Couldn't update phone clipboard", "无法写入手机剪贴板")

    // ── Codex readable table ──────────────────────────────────────

    val codexTableOpen: String get() = s("Open table", "展开表格")
    val codexTableTitle: String get() = s("Table", "表格")
    val codexTableSnapshot: String get() = s("Table · snapshot at opening", "表格 · 打开时的内容")
    val codexTableRead: String get() = s("Read", "逐条阅读")
    val codexTableCompare: String get() = s("Compare", "表格对照")
    val codexTableCopy: String get() = s("Copy complete table", "复制完整表格")
    val codexTableCopied: String get() = s("Complete table copied", "已复制完整表格")

    fun codexTableColumn(n: Int): String =
        s("Column $n", "第 $n 列")

    fun codexTableReadRow(n: Int): String =
        s("Read full row $n", "阅读第 $n 行全文")

    /**
     * The three counts are inserted as given. With shown = 5, rows = 40 and columns = 3 the
     * English text is "Preview: 5 rows · Open all 40 rows, 3 columns".
     */
    fun codexTablePreview(shown: Int, rows: Int, columns: Int): String =
        s(
            "Preview: $shown rows · Open all $rows rows, $columns columns",
            "预览前 $shown 行 · 查看全部 $rows 行、$columns 列",
        )

    /**
     * The suffix is added only for continuation pieces, so codexTableHeader(2, true) gives "Header
     * · column 2 (continued)" and with false it gives just "Header · column 2".
     */
    fun codexTableHeader(column: Int, continuation: Boolean): String {
        val base = s("Header · column $column", "表头 · 第 $column 列")
        return base + (if (continuation) s(" (continued)", "（续）") else "")
    }

    /**
     * This uses the same continuation rule as codexTableHeader. codexTableField(3, "Name", true)
     * gives "Row 3 · Name (continued)".
     */
    fun codexTableField(row: Int, header: String, continuation: Boolean): String {
        val base = s("Row $row · $header", "第 $row 行 · $header")
        return base + (if (continuation) s(" (continued)", "（续）") else "")
    }

    // Agent Play: spoken playback of the selected chat session.
    object AgentPlay {
        /**
         * This object calls isZh directly instead of going through s(). Each function builds its
         * whole sentence around the engine name for that language.
         */
        fun noSession(engine: String): String = if (isZh) {
            "还没有选择 $engine 会话。先去对话页打开一个会话,或按住说话直接开始。"
        } else {
            "No $engine session selected yet. Open one in Chat, or hold to talk to start."
        }

        fun emptySession(engine: String): String = if (isZh) {
            "当前会话还没有回复。按住说话,给 $engine 布置任务。"
        } else {
            "No replies in this session yet. Hold to talk to give $engine a task."
        }

        /**
         * Only minutes of 1 or more put a number in the text. Chinese needs no plural form, so
         * only the English branch varies the word.
         */
        fun running(engine: String, minutes: Int): String = if (isZh) {
            if (minutes >= 1) "$engine 还在处理中,已运行 $minutes 分钟。稍后再来听结果。"
            else "$engine 正在处理中,稍后再来听结果。"
        } else {
            // English picks the singular only at exactly 1, so minutes = 1 gives "1 minute in" and
            // 7 gives "7 minutes in". Zero or negative values take the shorter text with no count,
            // in both languages.
            if (minutes >= 1) "$engine is still working — $minutes minute${if (minutes == 1) "" else "s"} in. Check back soon." else "$engine is working on it. Check back soon."
        }

        val fetchFailed: String
            get() = s("Couldn't fetch the latest reply — check your network or Mac bridge.", "拿不到最新回复,请检查网络或 Mac 管家连接。")

        val codeOmitted: String get() = s("(code omitted)", "(代码部分略)")
        /**
         * Both forms begin with a closing mark, "…" or "。", so the text reads on from whatever
         * comes before it.
         */
        val truncated: String
            get() = s("… more in the session.", "。后面还有,详见会话。")

        val brief: String get() = s("Brief", "速览")
        val full: String get() = s("Full", "全文")
        val speaking: String get() = s("reading", "朗读中")
    }

    /**
     * Strings for the computer-focus "switch to this conversation?" hint.
     */
    object ComputerFocusHint {
        /**
         * This returns "" when not live, in either language, so callers can always prepend it. The
         * English form ends in a space so it can sit right before the computer name.
         */
        fun detectedPrefix(live: Boolean): String = when {
            !live -> ""
            isZh -> "检测到 "
            else -> "Detected on "
        }
        /**
         * A null, empty or whitespace-only name falls back to a generic label. Any other name is
         * returned trimmed, so "  Studio  " becomes "Studio".
         */
        fun computer(name: String?): String {
            val n = name?.trim()?.takeIf { it.isNotEmpty() }
            return n ?: if (isZh) "电脑" else "your computer"
        }

        fun usageLine(engine: String, live: Boolean, idleSeconds: Double?): String {
            // A live session wins, and idleSeconds is ignored even when it is present.
            if (live) {
                return if (isZh) "正在使用 $engine" else "Using $engine now"
            }
            val minutes = ComputerFocusHintPolicy.minutesAgo(idleSeconds)
            return when {
                // A null from minutesAgo falls back to the undated "recently used" wording instead
                // of showing a count.
                minutes != null -> if (isZh) "$minutes 分钟前使用过 $engine" else "Used $engine $minutes min ago"
                else -> if (isZh) "最近使用过 $engine" else "Recently used $engine"
            }
        }

        /**
         * This when has no else branch. Every ComputerFocusAttention value must have a string here
         * before the file compiles.
         */
        fun attention(value: ComputerFocusAttention): String = when (value) {
            ComputerFocusAttention.APPROVAL -> if (isZh) "等你批准" else "Needs approval"
            ComputerFocusAttention.REPLY -> if (isZh) "等你回复" else "Needs your reply"
        }

        val question: String get() = if (isZh) "是否切换？" else "Switch to it?"
        val cancel: String get() = if (isZh) "取消" else "Cancel"
        val switchAction: String get() = if (isZh) "切换" else "Switch"
        val retry: String get() = if (isZh) "重试" else "Retry"
        val switching: String get() = if (isZh) "正在切换…" else "Switching…"
        val dismiss: String get() = if (isZh) "关闭这条提示" else "Dismiss this hint"
        val switchFailed: String
            get() = if (isZh) "暂时切换不了这个会话，请重试。" else "Couldn't switch to this conversation. Try again."
        val openFailed: String
            get() = if (isZh) "暂时无法打开电脑上的这个会话，请稍后重试。"
                else "That computer conversation is unavailable. Please try again later."
    }

}
