package com.belmevo.app.util

// Bilingual UI strings.
object L10n {

    /**
     * This is a getter, so s runs on every read. A stored val would keep whichever language was
     * active when L10n first initialized. Every entry below uses the same pattern.
     */
    val cursorCloudSkillsEmpty: String
        get() = s(
            en = "No Cursor skills installed on your Mac",
            zh = "Mac 上没有已安装的 Cursor 技能",
        )
    /**
     * q is inserted as-is, like ccInstallSkillPrompt, but the target directory is the Cursor one.
     * This prompt does not ask for a summary at the end.
     */
    fun cursorInstallSkillPrompt(q: String): String = s(
        en = "Please install a Cursor skill for me: “$q”. Search for and find the best match, then install it as a user-level skill (in ~/.cursor/skills/).",
        zh = "请帮我安装一个 Cursor 技能（skill）：「$q」。请搜索并找到最匹配的那个，安装为我的用户级技能（目录 ~/.cursor/skills/）。",
    )

    /**
     * Positional arguments follow the named order used above: English first, Chinese second.
     * Swapping them would show each string in the other language.
     */
    val ccCloudSkillsTitle: String get() = s("Claude Code Skills", "Claude Code 技能")
    val ccCloudSkillsSubtitle: String
        get() = s(
            "Manage skills installed on your Mac",
            "管理你 Mac 上已安装的技能",
        )
    val ccCommands: String get() = s("Commands", "命令")
    /**
     * This has the same text as ccCommands but is a separate entry, so changing one leaves the
     * other as it is.
     */
    val codexCommands: String get() = s("Commands", "命令")
    // Short tag for the commands toggle; the same text in every language.
    val agentCommandsShort: String get() = "Cmd"
    val ccNewSessionShort: String get() = s("New", "新会话")
    val agentMic: String get() = s("Hold to talk", "按住说话")
    val agentKeyboard: String get() = s("Keyboard", "键盘")
    val agentAttach: String get() = s("Attach", "添加附件")
    val agentRecording: String
        get() = s(
            "Recording… release to insert, slide up to cancel",
            "录音中…松开转文字,上滑取消",
        )

    val ccCloudSkillsSection: String get() = s("Skills", "技能")
    val ccCloudCommandsSection: String get() = s("Commands", "命令")
    val ccCloudSkillsLoading: String get() = s("Loading skills from your Mac…", "正在从 Mac 读取技能…")
    val ccCloudSkillsEmpty: String get() = s("No skills installed on your Mac", "Mac 上没有已安装的技能")
    val ccCloudCommandsEmpty: String get() = s("No custom commands", "没有自定义命令")
    val ccCloudSkillsBridgeOffline: String get() = s("Mac bridge offline", "Mac 桥接离线")
    val ccCloudSkillsBridgeOfflineHint: String
        get() = s(
            "Run belmevo-cc-bridge on your Mac, then retry.",
            "请在 Mac 上运行 belmevo-cc-bridge 后重试。",
        )
    val ccCloudSkillsLoadFailed: String
        get() = s(
            "Couldn't load your skills — try again.",
            "暂时无法读取技能列表，请稍后重试。",
        )
    val ccCloudSkillSourceUser: String get() = s("User", "用户")
    val ccCloudSkillSourcePlugin: String get() = s("Plugin", "插件")
    val ccCloudSkillSourceProject: String get() = s("Project", "项目")
    val ccCloudCommandReadOnly: String get() = s("Read-only", "只读")
    val ccSkillDetailDescription: String get() = s("About", "说明")
    val ccSkillDetailHowToUse: String get() = s("How to use", "怎么用")
    val ccSkillDetailSource: String get() = s("Source", "来源")
    /**
     * The Chinese text keeps the English phrase "use the $name skill" unchanged, so users type the
     * same phrase whatever the UI language.
     */
    fun ccSkillInvokeHint(name: String): String = s(
        "Say “use the $name skill” in chat to invoke it",
        "在对话里说「use the $name skill」即可调用",
    )
    /**
     * name is shown exactly as given, with nothing added before it, so any leading character must
     * already be part of name.
     */
    fun ccCommandInvokeHint(name: String): String = s(
        "Type $name in chat",
        "在对话里输入 $name",
    )

    val ccInstallSkillButton: String get() = s("Install new skill", "安装新技能")
    val ccInstallSkillTitle: String get() = s("Install a new skill", "安装新技能")
    val ccInstallSkillPlaceholder: String
        get() = s(
            "What skill? Describe it — typos are fine",
            "想装什么技能？随便描述，拼错也没关系",
        )
    val ccInstallSkillBlurb: String
        get() = s(
            "We'll ask your Claude Code to find and install it.",
            "我们会直接让你的 Claude Code 去找到并安装它。",
        )
    val ccInstallSkillSend: String get() = s("Install", "去安装")
    val ccInstallSkillBridgeOffline: String
        get() = s(
            "Your Mac must be online to install", "需要 Mac 在线才能安装",
        )
    /**
     * q goes into the prompt verbatim between the quotes, with no trimming or escaping here. The
     * text names the user-level target directory and asks for a one-sentence summary of what was
     * installed and how to call it.
     */
    fun ccInstallSkillPrompt(q: String): String = s(
        en = "Please install a Claude Code skill for me: “$q”. Search for and find the best match, then install it as a user-level skill (in ~/.claude/skills/). If there are several candidates, pick the one closest to my description. When you're done, tell me in one sentence which skill you installed and how to invoke it.",
        zh = "请帮我安装一个 Claude Code 技能（skill）：「$q」。请搜索并找到最匹配的那个，安装为我的用户级技能（目录 ~/.claude/skills/）。如果有多个候选，选最贴近我描述的一个。安装完成后，用一句话告诉我装了哪个技能、以及怎么调用它。",
    )

    val ccNoRecapYet: String get() = s("Session in progress — no recap yet", "会话进行中，暂无摘要")
    val ccVoiceTargetHint: String get() = s("Voice input lands here", "语音将发送到这里")
    val ccCurrentSession: String get() = s("Current session", "当前会话")
    val ccOtherSessions: String get() = s("Other sessions", "其他会话")
    val homeSessionsTitle: String get() = s("SESSIONS", "会话")
    /**
     * The Chinese unit "个" is a general measure word that follows a count, not a translation of
     * "sessions".
     */
    val homeSessionsUnit: String get() = s("sessions", "个")
    val ccVoiceReplied: String get() = s("Sent", "已发送")
    val voiceSentOut: String get() = s("Sent out", "已发出")
    val ccVoiceRetry: String get() = s("Failed · Retry", "发送失败 · 重试")
    /**
     * English adds "s" for every n except exactly 1, so 0 gives "0 msgs", 1 gives "1 msg" and 2
     * gives "2 msgs". Chinese has no plural and puts the count straight before the measure word,
     * as in "3条".
     */
    fun ccCountShort(n: Int): String = s("$n msg${if (n == 1) "" else "s"}", "${n}条")
    /**
     * Same plural rule as ccCountShort: 1 gives "1 message" and 5 gives "5 messages". The Chinese
     * form wraps the number in "共 … 条消息".
     */
    fun ccMessagesCount(n: Int): String =
        s("$n message${if (n == 1) "" else "s"}", "共 $n 条消息")
    val ccHomeNoCurrentTitle: String get() = s("No current session selected", "未选择当前会话")
    val ccHomeNoCurrentBody: String
        get() = s(
            "Choose any Claude Code session below to make it current. Hardware voice will be sent there.",
            "点下面任一 Claude Code 会话即可设为当前会话，硬件语音会发送到它。",
        )
    val ccHomeCurrentUnavailableTitle: String
        get() = s("Current session unavailable", "当前会话不可用")
    val ccHomeCurrentUnavailableBody: String
        get() = s(
            "It may have ended, or has not synced back yet. Choose a session below to set a new current session.",
            "它可能已结束，或还没有同步回来。选择下面任一会话后，硬件语音会发送到新的当前会话。",
        )
    val ccHomeNoSessionsTitle: String get() = s("No Claude Code sessions yet", "还没有 Claude Code 会话")
    val ccHomeNoSessionsBody: String
        get() = s(
            "Create a session in Chat, or start one with Claude Code in your Mac terminal.",
            "在对话页新建一个会话，或在 Mac 终端用 Claude Code 开一个。",
        )
    val ccHomeDraftTitle: String get() = s("New session · Draft", "新会话 · 草稿")
    val ccHomeDraftBody: String
        get() = s(
            "A local draft — not sent yet. The session is created only when you send, and hardware voice goes to it.",
            "本地草稿，还没发送。发送后才会创建会话，硬件语音也会发到它。",
        )
    val ccOpenChat: String get() = s("Open chat", "打开对话")
    val ccSwitchSessionTitle: String get() = s("Switch session", "切换会话")
    fun ccSwitchSessionMessage(name: String): String = s(
        "Switch to “$name” and open the chat?",
        "切换到「$name」并进入对话？",
    )
    val ccSwitchSessionConfirm: String get() = s("Switch", "切换")

    /**
     * Both arguments are "Codex", so the title reads the same in either language.
     */
    val codexTitle: String get() = s("Codex", "Codex")
    val codexSubtitle: String get() = s("All your Codex sessions", "本机所有 Codex 会话")
    val codexBridgeOnline: String get() = s("Bridge connected", "桥接已连接")
    val codexBridgeOffline: String
        get() = s(
            "Bridge offline — run belmevo-codex-bridge on your Mac",
            "桥接离线 — 请在 Mac 上运行 belmevo-codex-bridge",
        )
    val codexDesktopClosedBanner: String get() = s("Codex desktop app not open", "Codex 桌面端未打开")
    val codexDesktopClosedDetail: String
        get() = s(
            "Messages still run on your Mac, but won't appear live in the desktop app. Open ChatGPT to resume.",
            "消息仍会在 Mac 上执行,但不会实时显示在桌面 App 里。打开 ChatGPT 即可恢复。",
        )

    // Codex desktop app presence.
    val codexDesktopLabel: String get() = s("Codex desktop", "Codex 桌面端")
    val codexDesktopOpen: String get() = s("Open", "已打开")
    val codexDesktopClosed: String get() = s("Not open", "未打开")
    val codexDesktopUnknown: String get() = s("Status unknown", "状态未知")
    val codexPinned: String get() = s("Pinned", "置顶")
    val codexArchived: String get() = s("Archived", "已归档")
    val codexSidebarSyncing: String get() = s("Syncing sidebar…", "正在同步侧边栏…")
    val codexSidebarSynced: String get() = s("Sidebar synced", "侧边栏已同步")
    val codexSidebarDegraded: String get() = s("Degraded sync", "降级同步")
    val codexSidebarStale: String get() = s("Sync stale", "同步已过期")
    val codexSidebarOffline: String get() = s("Mac offline", "Mac 离线")
    val codexArchiveSession: String get() = s("Archive", "归档")
    val codexUnarchiveSession: String get() = s("Unarchive", "取消归档")
    val codexSidebarMutationFailed: String get() = s("Couldn’t update session", "无法更新会话")
    /**
     * The getter body starts on the next line, and it behaves exactly like the single-line
     * getters.
     */
    val codexSidebarMutationFailedDetail: String
        get() =
            s(
                "The Mac did not confirm the change. The previous sidebar state is unchanged.",
                "Mac 未确认这次更改，侧边栏仍保持原状态。",
            )
    val codexSidebarRefreshFailed: String
        get() = s("Sync failed — showing the previous list", "同步失败，继续显示上次列表")
    val codexSearchSessions: String get() = s("Search sessions", "搜索会话")
    val codexNoSearchResults: String get() = s("No matching sessions", "没有匹配的会话")
    val codexShowEarlier: String
        get() = s("Show earlier conversations", "加载更早的对话")
    val codexShowEarlierLoading: String
        get() = s("Loading earlier conversations…", "正在加载更早的对话…")
    val codexShowEarlierFailed: String
        get() = s("Couldn't load. Tap to retry", "加载失败，点按重试")
    /**
     * English uses "conversations" for every count, including 1.
     */
    fun codexShowingNewest(count: Int): String =
        s("Showing the newest $count conversations", "已显示最近 $count 条对话")
    val codexSearchOnComputer: String
        get() = s("Search earlier conversations on the computer", "在电脑上搜索更早的对话")
    val codexSearchOnComputerLoading: String
        get() = s("Searching the computer…", "正在电脑上搜索…")
    val codexSearchOnComputerFailed: String
        get() = s("Search failed. Tap to retry", "搜索失败，点按重试")
    val codexNoMatchOnComputer: String
        get() = s("No matching conversations on the computer", "电脑上没有匹配的对话")
    /**
     * count and folder are inserted in the same order in both languages. folder appears exactly as
     * passed.
     */
    fun codexLoadedInFolder(count: Int, folder: String): String =
        s("Loaded $count, in $folder", "已加载 $count 条，在 $folder 文件夹")
    val codexSessionNotOnComputer: String
        get() = s("This conversation isn't on the computer", "电脑上没有这个会话")
    val codexNoProjectFolder: String get() = s("No project folder", "无项目目录")
    val codexRunning: String get() = s("running", "运行中")
    val codexIdle: String get() = s("idle", "空闲")
    val codexPending: String get() = s("pending", "等待中")
    val codexNoSessions: String get() = s("No sessions found", "未发现会话")
    val codexNewSession: String get() = s("New session", "新建会话")
    val codexNewSessionShort: String get() = s("New", "新会话")
    val codexAwaitingApproval: String get() = s("Awaiting approval", "等待批准")
    val codexNeedsInput: String get() = s("Needs input", "需要输入")
    val codexCompleted: String get() = s("Completed", "已完成")
    val codexAttaching: String get() = s("Connecting…", "正在连接会话...")
    val codexComposePlaceholder: String get() = s("Message Codex…", "发消息给 Codex...")
    val codexSend: String get() = s("Send", "发送")
    val codexStopRequesting: String get() = s("Sending stop request…", "正在发送停止指令…")
    val codexStopConfirming: String get() = s("Confirming stop…", "正在确认停止结果…")
    val codexStopUnconfirmed: String get() = s("Stop not confirmed", "停止结果尚未确认")
    val codexStopRejected: String get() = s("Cannot send stop request", "无法发送停止指令")

}
