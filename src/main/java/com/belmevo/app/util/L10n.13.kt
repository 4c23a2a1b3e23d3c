package com.belmevo.app.util

import com.belmevo.app.ui.cc.CCOutboxFailureReason

// This file is an excerpt of the L10n class: localized UI strings for the model picker,
// the Claude Code session screens, pending approvals, and the Grok and Cursor skill pages.
// Members used here but declared in other parts of the class:
//   private fun s(en: String, zh: String): String
//   val codexDeliveryFailedRetryable: String
object L10n {
    val codexDesktopVisibilityNote: String
        get() = s(
            "New sessions appear in the Mac Codex app only after you reopen it",
            "新会话在 Mac Codex App 需重新打开才可见",
        )
    val modelSelectTitle: String get() = s("Select model", "选择模型")
    /**
     * This string ends with the separator and a trailing space so a model label can be appended
     * directly. The default case uses the full string below instead.
     */
    val modelCurrentPrefix: String get() = s("Current · ", "当前 · ")
    val modelCurrentDefaultRecommended: String
        get() = s("Current · Default (recommended)", "当前 · 默认（推荐）")
    val modelCurrentBadge: String get() = s("Current", "当前")
    val modelRowModel: String get() = s("Model", "模型")
    val modelRowReasoning: String get() = s("Reasoning", "推理强度")
    val modelRowSpeed: String get() = s("Speed", "速度")
    val modelBack: String get() = s("Back", "返回")
    val modelSpeedPriorityDesc: String
        get() = s("Uses quota faster", "更快消耗使用额度")
    val modelCheckingUpdates: String
        get() = s("Checking for updates…", "正在检查最新模型…")
    val modelListUnavailable: String
        get() = s("Model list unavailable", "暂时无法读取模型列表")
    val modelListShowingSaved: String
        get() = s("Unable to update · showing saved models", "暂时无法更新，显示上次的模型列表")
    val modelLoading: String get() = s("Loading…", "加载中…")
    val modelLoadFailedTitle: String
        get() = s("Couldn't load model list", "无法读取模型列表")
    val modelLoadFailedHint: String
        get() = s(
            "Open this picker again when the connection is restored.",
            "恢复连接后再次打开即可重试。",
        )
    val modelRefreshSessionSettings: String
        get() = s("Refresh session settings", "刷新会话设置")
    /**
     * Only the prefix is localized; label is appended as passed. "gpt" gives "Switched to gpt" or
     * "已切换到 gpt".
     */
    fun modelSwitchedTo(label: String): String =
        s("Switched to ", "已切换到 ") + label
    val modelSwitchWaitingForComputer: String
        get() = s("Waiting for your computer to confirm…", "正在等电脑确认切换…")
    val modelSwitchFailed: String
        get() = s("Switch failed — your computer didn't receive it.", "切换失败，电脑没有收到。")
    /**
     * This differs from modelSwitchFailed: here the message reached the computer but no
     * confirmation came back. The text tells the user the model is unchanged.
     */
    val modelSwitchUnconfirmed: String
        get() = s("Your computer hasn't confirmed the switch. The model is unchanged; try again.", "电脑没有确认切换，模型未变，请重试。")

    // Claude Code conversation screens.
    val ccPickProject: String get() = s("Pick a project", "选择项目")
    val ccConnecting: String get() = s("Connecting…", "正在连接…")
    val ccSyncing: String get() = s("Syncing session…", "同步会话…")
    val ccComposePlaceholder: String get() = s("Message Claude Code…", "给 Claude Code 发消息…")
    val ccSend: String get() = s("Send", "发送")
    val ccRunningLocally: String get() = s("Running locally — controllable when idle", "正在本机运行，空闲后可远程接管")
    val ccSubmit: String get() = s("Submit", "提交")
    val ccSelectOption: String get() = s("Select an option", "请选择")
    val ccThinkingLabel: String get() = s("Thinking", "思考")
    val ccModeSubtitle: String get() = s("Your Mac sessions", "你的 Mac 会话")
    val ccSwitchSession: String get() = s("Switch session", "切换会话")
    val ccRecentSessions: String get() = s("Recent sessions", "最近会话")
    val ccViewAll: String get() = s("View all", "全部")
    val ccNoOpenSession: String get() = s("No session selected", "未选择会话")
    val ccPickSessionHint: String
        get() = s("Pick a session above to load it here", "在上方选择一个会话即可载入")
    val ccWorking: String get() = s("Working…", "正在处理...")
    val ccQueued: String get() = s("Queued", "已排队")
    val ccSyncingShort: String get() = s("Syncing…", "同步中...")
    /** Live-sync status banner text shown while the agent stream reconnects. */
    val agentLiveSyncInterrupted: String get() = s(
        "Live sync interrupted — retrying · Tap to reconnect",
        "实时同步已断开，正在重试 · 点按立即重连",
    )
    /** Status shown while a session is rendered from the local cache and Mac history is syncing. */
    val ccTranscriptCachedStatus: String get() = s(
        "Showing local cache, syncing new Mac history…",
        "已显示本地缓存，正在同步 Mac 上的新记录...",
    )
    /**
     * This is the cached variant used once syncing has failed. The status above it is the variant
     * shown while syncing is still in progress.
     */
    val ccTranscriptCachedStaleStatus: String get() = s(
        "Showing local cache, but Mac history could not sync yet",
        "已显示本地缓存，但暂时无法同步 Mac 上的新记录",
    )
    val ccTranscriptSyncingStatus: String get() = s(
        "Syncing new Mac history…",
        "正在同步 Mac 上的新记录…",
    )
    /** User-message preview truncation fold → user can expand. */
    fun ccUserShowMoreLines(n: Int): String =
        s("▸ show $n more lines", "▸ 展开剩余 $n 行")
    val ccUserShowAll: String get() = s("▸ show all", "▸ 展开全部")
    val ccUserCollapse: String get() = s("▾ collapse", "▾ 收起")
    val ccTapToRetry: String
        get() = s("Not delivered · tap to retry", "未送达 · 点按重试")
    val ccNotDelivered: String
        get() = s("Message not delivered — try again", "消息未送达,请重试")
    val ccUploadFailed: String
        get() = s("Attachment upload failed — try again", "附件上传失败,请重试")

    /**
     * This when has no else branch, so adding a CCOutboxFailureReason value fails to compile until
     * it gets a string here. NotDelivered reuses the shared retryable delivery-failure text
     * instead of a "Not sent ·" string of its own.
     */
    fun ccOutboxFailure(reason: CCOutboxFailureReason): String = when (reason) {
        CCOutboxFailureReason.AttachmentTooLarge ->
            s("Not sent · attachment too large", "未发送 · 附件太大")
        CCOutboxFailureReason.AttachmentUnsupported ->
            s("Not sent · attachment type not supported", "未发送 · 附件类型不支持")
        CCOutboxFailureReason.NotAuthorized ->
            s("Not sent · signed out", "未发送 · 登录已失效")
        CCOutboxFailureReason.KeyUnavailable ->
            s("Not sent · encryption key unavailable", "未发送 · 加密密钥不可用")
        CCOutboxFailureReason.AttachmentUploadFailed ->
            s("Not sent · attachment upload failed", "未发送 · 附件上传失败")
        CCOutboxFailureReason.AttachmentMissing ->
            s("Not sent · attachment no longer available", "未发送 · 附件已丢失")
        CCOutboxFailureReason.SessionNotReady ->
            s("Not sent · computer session not ready", "未发送 · 电脑会话未就绪")
        CCOutboxFailureReason.NotDelivered ->
            codexDeliveryFailedRetryable
        CCOutboxFailureReason.ComputerOffline ->
            s("Not sent · computer offline", "未发送 · 电脑不在线")
    }

    /** Hint shown when a composer holds more attachments than one message allows. */
    fun agentTooManyAttachments(limit: Int, extra: Int): String = s(
        "Up to $limit attachments per message — remove $extra to send",
        "每条消息最多 $limit 个附件，请先移除 $extra 个再发送",
    )

    val ccAttachmentOnly: String get() = s("[Attachment]", "[附件]")
    val ccWaitingForConnection: String
        get() = s("Network problem · Retrying", "网络问题 · 正在重试")
    val ccStopFailed: String
        get() = s("Stop didn't go through — try again", "停止未成功，请重试")
    val ccDeliveryAwaitingConfirmation: String
        get() = s("Awaiting confirmation", "等待确认")
    val ccPermissionTitle: String get() = s("Permission required", "需要确认")
    val ccAllowOnce: String get() = s("Allow once", "允许这次")
    val ccDenyLabel: String get() = s("Deny", "拒绝")
    val ccQuestionTitle: String get() = s("Claude needs your input", "Claude 需要你的选择")
    val ccAskBridgeUpdate: String
        get() = s("Update the computer bridge to answer and check results.", "请更新电脑端桥接程序以作答和核对结果")
    val ccAskConfirmUnknown: String
        get() = s("Answer not yet confirmed. Check its status.", "答案结果待确认，请核对电脑端状态")
    val ccAskCheckResult: String get() = s("Check result", "核对结果")
    val ccAskSending: String get() = s("Submitting answer…", "正在提交答案…")
    val ccAskTitle: String get() = s("Claude is asking you", "Claude 想问你")
    val ccAskDismiss: String get() = s("Dismiss", "忽略")
    val ccInterrupted: String get() = s("Interrupted", "已中断")

    /**
     * Only the pending count carries the leading "+". (2, 1, 3) gives "+2 pending · 1 in progress
     * · 3 completed".
     */
    fun ccTaskSummary(pending: Int, inProgress: Int, completed: Int): String =
        s(
            "+$pending pending · $inProgress in progress · $completed completed",
            "+$pending 待办 · $inProgress 进行中 · $completed 已完成",
        )

    fun ccSubagentRosterSummary(running: Int, activity: String?): String {
        val summary = if (running == 1) {
            // Chinese has no plural form, so both branches produce the same Chinese text; only the
            // English wording depends on the count. This branch is reached only when running is 1,
            // so "$running" in the Chinese text always renders as 1.
            s("1 subagent running", "$running 个子 Agent 运行中")
        } else {
            s("$running subagents running", "$running 个子 Agent 运行中")
        }
        // A null or empty activity drops the " · " separator entirely. For example, (2, "Reading
        // files") gives "2 subagents running · Reading files", while (2, null) gives just "2
        // subagents running".
        return if (activity.isNullOrEmpty()) summary else "$summary · $activity"
    }

    /**
     * Status keys outside the four known ones are shown raw and untranslated. A new status
     * therefore still shows up, just in its raw form.
     */
    fun ccSubagentStatus(status: String): String = when (status) {
        "running" -> s("Running", "运行中")
        "completed" -> s("Completed", "已完成")
        "failed" -> s("Failed", "失败")
        "killed" -> s("Stopped", "已停止")
        else -> status
    }

    val ccSubagentUntitled: String get() = s("Subagent", "子 Agent")

    /**
     * Ids are joined with a locale-specific separator, and each id gets its own "#". ["3", "7"]
     * gives "Blocked by #3, #7" and "被 #3、#7 阻塞". An empty list still renders a lone "#".
     */
    fun ccTaskBlockedBy(ids: List<String>): String =
        s(
            "Blocked by #${ids.joinToString(", #")}",
            "被 #${ids.joinToString("、#")} 阻塞",
        )
    val ccBadgeLiveSync: String
        get() = s("Live · synced with Mac", "实时·与 Mac 同步")

    val ccBadgeExternalOpenTerminal: String
        get() = s("Open in Mac terminal", "在 Mac 终端中打开")

    /**
     * This text spells out that sending from the phone starts a new session instead of taking over
     * the terminal session. It must stay accurate to that behavior.
     */
    val ccExternalOpenNotice: String
        get() = s(
            "This session is running in a Mac terminal. You can view it here; sending a message from the phone starts a new session instead of taking over the terminal session.",
            "此会话正在 Mac 终端中运行。手机可查看；从这里发送消息时会新建一个会话，不会接管终端里的原会话。",
        )

    val ccResultTag: String get() = s("Result", "结果")
    val ccRunningTag: String get() = s("Running", "运行中")
    val ccThinkingActive: String get() = s("Thinking", "思考中")
    val ccCopied2: String get() = s("Copied", "已复制")

    // Connected Mac card
    val ccConnectedMacTitle: String get() = s("Connected Mac", "已连接的 Mac")
    val ccConnectedMacOnline: String get() = s("Online", "在线")
    val ccConnectedMacOffline: String get() = s("Offline", "离线")

    fun ccConnectedMacLastSeen(whenStr: String): String =
        s("Last seen $whenStr", "最近活跃 $whenStr")

    /**
     * English puts the version after a bare "v", while Chinese uses a word and a space. "1.4"
     * gives "v1.4" or "版本 1.4".
     */
    fun ccConnectedMacVersion(v: String): String =
        s("v$v", "版本 $v")

    // Remove a single device from the connected-Mac sheet.
    val ccRemoveDevice: String
        get() = s("Remove this device", "移除此设备")

    val ccRemoveDeviceConfirmTitle: String
        get() = s("Remove this Mac?", "移除此 Mac？")

    /**
     * This warns that reconnecting needs the installer to be re-run. It is shown before removal is
     * confirmed.
     */
    val ccRemoveDeviceConfirmMessage: String
        get() = s(
            "This Mac will be disconnected from your account. Re-run the installer to reconnect it.",
            "这台 Mac 将断开与你账号的连接,需重新运行安装命令才能再次连接。",
        )

    val ccRemoveDeviceFailed: String
        get() = s("Couldn't remove — try again", "移除失败,请重试")

    // Bind-request permission
    val ccPendingTitle: String
        get() = s("Another Mac wants to connect", "另一台 Mac 想要连接")

    /**
     * Each locale wraps name in its own quotation marks, and name is inserted unescaped.
     */
    fun ccPendingMessage(name: String): String =
        s(
            "“$name” is requesting to take over Claude Code for this account. Approving replaces the currently connected Mac.",
            "「$name」正在请求接管此账号的 Claude Code。批准后将取代当前已连接的 Mac。",
        )

    val ccPendingApprove: String
        get() = s("Approve", "批准")

    val ccPendingReject: String
        get() = s("Reject", "拒绝")

    val ccPendingActionFailed: String
        get() = s("Action failed — try again", "操作失败,请重试")

    // Grok skill sheet
    val grokCloudSkillsTitle: String
        get() = s("Grok Skills", "Grok 技能")
    val grokCloudSkillsSubtitle: String
        get() = s("Manage Grok skills installed on your Mac", "管理你 Mac 上已安装的 Grok 技能")
    val grokCloudSkillsEmpty: String
        get() = s("No Grok skills installed on your Mac", "Mac 上没有已安装的 Grok 技能")
    /**
     * The text is worded as an instruction for the agent rather than as a label. q is inserted
     * verbatim inside the quotes, and the install path is the same in both languages.
     */
    fun grokInstallSkillPrompt(q: String): String = s(
        "Please install a Grok skill for me: “$q”. Search for and find the best match, then install it as a user-level skill (in ~/.grok/skills/).",
        "请帮我安装一个 Grok 技能（skill）：「$q」。请搜索并找到最匹配的那个，安装为我的用户级技能（目录 ~/.grok/skills/）。",
    )

    // Cursor skill sheet
    val cursorCloudSkillsTitle: String
        get() = s("Cursor Skills", "Cursor 技能")

    val cursorCloudSkillsSubtitle: String
        get() = s("Manage Cursor skills installed on your Mac", "管理你 Mac 上已安装的 Cursor 技能")
}
