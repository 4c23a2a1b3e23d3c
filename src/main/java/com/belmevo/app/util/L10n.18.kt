package com.belmevo.app.util

/**
 * Every string is a computed getter (or a function) that calls s with an English text and a
 * Chinese text. A getter is evaluated on each read and never cached, so callers get a fresh value
 * each time.
 */
class L10n {

    // ── Quanemex AI promo ──

    val ocgQuanemexAIPromo: String
        get() = s(
            "No server needed. Quanemex AI is a cloud-powered assistant that works out of the box — voice chat, scheduling, skills, and more.",
            "无需自建服务器，Quanemex AI 提供云端智能助手，开箱即用。支持语音对话、日程管理、技能扩展等全部功能。"
        )
    val ocgUseQuanemexAI: String
        get() = s("Use Quanemex AI", "使用 Quanemex AI")

    val hgTitle: String
        get() = s("Connect My Hermes", "连接 My Hermes")

    val hgSubtitle: String
        get() = s(
            "Connect Quanemex hardware to any OpenAI-compatible AI on your computer",
            "将 Quanemex 硬件连接到你电脑上的任何 OpenAI 兼容 AI"
        )

    /**
     * The package name is left untranslated in both languages, so a rename must touch both texts.
     */
    val hgStep1Title: String
        get() = s("Install belmevo-bridge", "安装 belmevo-bridge")

    val hgStep2Title: String
        get() = s("Run the pairing command", "运行配对命令")

    /**
     * The digit count appears in both texts here and in hgCodePlaceholder. A different code length
     * means editing all four texts.
     */
    val hgStep3Title: String
        get() = s("Enter the 6-digit code from your terminal", "输入终端显示的 6 位配对码")

    /**
     * This matches the 6 digits stated in hgStep3Title.
     */
    val hgCodePlaceholder: String
        get() = s("6-digit code", "6 位配对码")

    val hgPairing: String
        get() = s("Pairing...", "正在配对...")

    val hgPairedSuccess: String
        get() = s("Paired successfully!", "配对成功！")

    val hgDone: String
        get() = s("Done", "完成")

    /**
     * The command is quoted in the English text but unquoted in the Chinese one. If the command
     * name changes, update it in both languages.
     */
    val hgInfoBolt: String
        get() = s("After pairing, run 'belmevo-bridge start' to connect", "配对后运行 belmevo-bridge start 即可连接")

    val hgInfoLock: String
        get() = s(
            "Your AI data stays local — only control signals go through the cloud",
            "你的 AI 数据保留在本地，只有控制信号经过云端"
        )

    // ── Hardware / Ring ──

    val hwSilentMode: String
        get() = s("Mute", "静音")

    /**
     * The English text is in uppercase. Any case change has to be made in the text here, since the
     * code applies none.
     */
    val hwQuanemexClip: String
        get() = s("QUANEMEX ACCESSORY", "QUANEMEX 配件")

    /**
     * Like hwQuanemexClip, the uppercase is written into the text itself.
     */
    val ringProductName: String
        get() = s("QUANEMEX RING", "QUANEMEX 戒指")

    val ringTagline: String
        get() = s("Voice-first AI assistant you wear", "语音优先的可穿戴 AI 助手")

    val hwAlreadyHaveOne: String
        get() = s("Already have one?", "已有设备？")

    val hwSignInToConnect: String
        get() = s("Sign in to connect", "登录以连接")

    val hwActivateDevice: String
        get() = s("Activate your device", "激活您的设备")

    val ringDiscover: String
        get() = s("Discover Quanemex Ring", "了解 Quanemex Ring")

    val ringOrderNow: String
        get() = s("Order Now", "立即预订")

    val ringOrderDone: String
        get() = s("Reserved ✓", "已预订 ✓")

    val ringPreorderBadge: String
        get() = s("Preorder", "预售中")

    val ringPreorderDoneTitle: String
        get() = s("You're on the list!", "预订成功")

    /**
     * The email is inserted exactly as given in both languages. An empty string leaves a gap in
     * the sentence, for example "We've recorded  — we'll notify you…".
     */
    fun ringPreorderDoneMsg(email: String): String = s(
        "We've recorded $email — we'll notify you the moment Quanemex Ring launches.",
        "已记录你的邮箱 $email，Quanemex Ring 发售时会第一时间通知你。"
    )

    val ringPreorderAgainTitle: String
        get() = s("Already on the list", "你已在预订名单中")

    val ringPreorderAgainMsg: String
        get() = s(
            "Your email is already registered — we'll notify you first when it launches.",
            "你的邮箱已经登记过了，发售时会第一时间通知你。"
        )

    val ringPreorderFailTitle: String
        get() = s("Something went wrong", "预订失败")

    val ringPreorderFailMsg: String
        get() = s("Network error — please try again later.", "网络异常，请稍后重试。")

    /**
     * This has the same text as hwDeviceConnected. They are separate properties, so editing one
     * leaves the other unchanged.
     */
    val hwConnected: String
        get() = s("Connected", "已连接")

    val hwDisconnected: String
        get() = s("Disconnected", "未连接")

    val hwSerial: String
        get() = s("Serial", "序列号")

    val hwBattery: String
        get() = s("Battery", "电量")

    val hwCharging: String
        get() = s("Charging", "充电中")

    /**
     * The text carries no number and no plural handling. It stays the same whatever the quantity,
     * and the Chinese text already includes a measure word.
     */
    val hwDevices: String
        get() = s("devices", "台设备")

    /**
     * This is identical to hwConnected; a change here does not carry over to it.
     */
    val hwDeviceConnected: String
        get() = s("Connected", "已连接")

    val hwDeviceOffline: String
        get() = s("Offline", "未检测到")

    val hwShutdown: String
        get() = s("Shut Down", "关机")

    val hwShutdownConfirmTitle: String
        get() = s("Shut Down Device?", "关闭设备？")

    /**
     * A trailing comma after the last argument is valid Kotlin and does not change the call. The
     * same applies to the other calls that end this way.
     */
    val hwShutdownConfirmMessage: String
        get() = s(
            "This will power off your Quanemex hardware. Long-press the button to turn it back on.",
            "这将关闭你的 Quanemex 硬件。长按按钮可重新开机。",
        )

    /**
     * This has the same text as chatDeleteSessionCancel, but the two are independent properties.
     */
    val hwShutdownCancel: String
        get() = s("Cancel", "取消")

    val hwShutdownSent: String
        get() = s(
            "Shutdown command sent. The device will disconnect within a few seconds (some hardware has no haptic feedback — that's normal). Long-press the device button to power it back on.",
            "关机命令已发送。设备会在几秒内断开连接（部分硬件没有震动提示，属正常）。长按设备按钮可重新开机。",
        )

    val hwShutdownNotReady: String
        get() = s(
            "The device is still re-establishing its connection, so the shutdown command can't be sent yet. Wait a few seconds and try again.",
            "设备正在重新建立连接，关机命令还发不出去。请等几秒再试一次。",
        )

    val hwShutdownNoConnection: String
        get() = s(
            "No connected hardware detected — can't send the shutdown command.",
            "没有检测到已连接的硬件，无法发送关机命令。",
        )

    val hwOk: String
        get() = s("OK", "好")

    val homeDeviceImageDesc: String
        get() = s("Quanemex device", "Quanemex 设备")

    // ── Chat (new session / scroll / attachment) ──

    val chatNewSession: String
        get() = s("New session", "新建会话")

    val chatNoSessions: String
        get() = s("No sessions found", "未发现会话")

    val chatSessionsTitle: String
        get() = s("Sessions", "会话")

    /**
     * Like hwDevices, this text has no count of its own and no plural handling.
     */
    val chatSessionsActive: String
        get() = s("active", "个进行中")

    val chatDeleteSession: String
        get() = s("Delete", "删除")

    val chatDeleteSessionTitle: String
        get() = s("Delete Session", "删除会话")

    /**
     * This is identical to hwShutdownCancel; a change here does not carry over to it.
     */
    val chatDeleteSessionCancel: String
        get() = s("Cancel", "取消")

    val chatRefreshSession: String
        get() = s("Refresh session", "刷新会话")

    val chatRefresh: String
        get() = s("Refresh", "刷新")

    val chatScrollToBottom: String
        get() = s("Scroll to bottom", "滚动到底部")

    val chatScrollToTop: String
        get() = s("Scroll to top", "滚动到顶部")

    val chatRemoveAttachment: String
        get() = s("Remove attachment", "移除附件")

    val chatStickyAttachment: String
        get() = s("[Attachment]", "[附件]")

    val chatSendWaitingForConnection: String
        get() = s("Network problem · Retrying", "网络问题 · 正在重试")

    val chatSendQueued: String
        get() = s("Queued", "排队中")

    val chatSendNotSent: String
        get() = s("Not sent", "未发送")

    /**
     * The failure reasons from here through chatSendFailureTargetChanged start in lowercase in
     * English, unlike the sentence-case titles elsewhere.
     */
    val chatSendFailureUploadFailed: String
        get() = s("attachment upload failed", "附件上传失败")

    val chatSendFailureTooLarge: String
        get() = s("attachment too large", "附件太大")

    val chatSendFailureUnsupported: String
        get() = s("attachment type not supported", "附件类型不支持")

    val chatSendFailureNotAuthorized: String
        get() = s("signed out", "登录已失效")

    val chatSendFailureMissing: String
        get() = s("attachment no longer available", "附件已丢失")

    val chatSendFailureNoReceipt: String
        get() = s("no delivery receipt", "未收到送达确认")

    val chatSendFailureQueueExpired: String
        get() = s("queue expired", "排队已过期")

    val chatSendFailureServerRefused: String
        get() = s("not accepted by the server", "服务器未接收")

    val chatSendFailureComputerOffline: String
        get() = s("computer offline", "电脑不在线")

    val chatSendFailureTargetChanged: String
        get() = s("send target changed", "发送目标已变更")

    val quanemexPreviousQuestionLoading: String
        get() = s("Finding the previous question…", "正在查找上一条提问…")

    val quanemexPreviousQuestionFailed: String
        get() = s(
            "Previous question unavailable. Tap to retry.",
            "上一条提问暂未加载，点按重试",
        )

    val chatCancelQueued: String
        get() = s("Cancel queued message", "取消排队")

    val chatAttach: String
        get() = s("Attach", "添加附件")

    val chatVoice: String
        get() = s("Voice", "语音")

    val chatDismissQuote: String
        get() = s("Dismiss quote", "取消引用")

    val agentCreateUnexpectedResponse: String
        get() = s("Unexpected server response", "服务器响应异常")

    val agentCreateFailed: String
        get() = s("Failed to create agent", "创建智能体失败")

    val developerModeEnabled: String
        get() = s("Developer mode enabled", "已开启开发者模式")

    val signUpFailed: String
        get() = s("Sign up failed", "注册失败")

    val e2eSupportKeyNotProvisioned: String
        get() = s(
            "Support public key not yet provisioned — grants temporarily unavailable.",
            "客服公钥尚未配置，暂时无法授权。",
        )

    val commonClose: String
        get() = s("Close", "关闭")

    val commonCopy: String
        get() = s("Copy", "复制")

    /**
     * The property is named test and returns a user-visible label, so it is part of the translated
     * set like the others.
     */
    val test: String
        get() = s("Test", "测试")

    val skillsGroupWorkspace: String
        get() = s("Workspace Skills", "工作区技能")
    val skillsGroupBuiltIn: String
        get() = s("Built-in Skills", "内置技能")
    val skillsGroupInstalled: String
        get() = s("Installed Skills", "已安装技能")
    val skillsGroupExtra: String
        get() = s("Extra Skills", "额外技能")
    val skillsGroupOther: String
        get() = s("Other Skills", "其他技能")
    val dismiss: String
        get() = s("Dismiss", "忽略")
    /**
     * The English text is just "Clear", while the Chinese text says "clear search". The two
     * languages do not match word for word here.
     */
    val clearSearch: String
        get() = s("Clear", "清除搜索")

    // ── Account deletion / unbind ────────────────

    val unbindAction: String
        get() = s("Unbind", "解绑")

    val unbindConfirm: String
        get() = s("Confirm Unbind", "确认解绑")

    val unbindFailed: String
        get() = s("Unbind failed. Please try again.", "解绑失败，请重试")

    /**
     * The name is interpolated as is, with no trimming or fallback. An empty name yields "Unbind
     * ?".
     */
    fun unbindSheetTitle(name: String): String =
        s("Unbind $name?", "解绑 $name？")

    val unbindSectionImmediate: String
        get() = s("Effective immediately", "立即失效")
    val unbindSectionImmediateSub: String
        get() = s("Re-authorize or re-bind to restore", "恢复需重新授权/绑定")
    /**
     * The 7-day period is written into both languages here and again in the next property. If the
     * grace period length changes, all four texts have to be edited together.
     */
    val unbindSectionGrace: String
        get() = s("Deleted after 7 days", "7 天后永久删除")
    /**
     * This must stay consistent with the day count in unbindSectionGrace above.
     */
    val unbindSectionGraceSub: String
        get() = s("Rebind within 7 days to auto-restore", "期间重新绑定可自动恢复")
    val unbindSectionRetained: String
        get() = s("Not affected", "不受影响")

    /// Badge text for an unbound item, with the date its data is deleted.
    fun unbindGraceBadge(date: String): String =
        s("Unbound · data deleted on $date, rebind to restore", "已解绑 · 数据将于 $date 删除，重新绑定可恢复")

    /// Toast text giving the number of restored sessions.
    fun unbindRestoredToast(n: Int): String =
        s("Restored $n session${if (n == 1) "" else "s"}", "已恢复 $n 条会话")

    val unbindRestoredGeneric: String
        get() = s("Rebound — your data has been restored", "已重新绑定，数据已恢复")

    val unbindAgentCrossDeviceCaveat: String
        get() = s(
            "Session transcripts live on the original Mac. The cloud restores the session list and cached snippets only.",
            "会话正文存于原 Mac 本地，云端恢复的是会话列表与缓存片段",
        )

    // Unbind data list
    val unbindFastclawImmediate: String
        get() = s("Your managed instance stops; its access credentials are revoked", "托管实例立即停止，访问凭证撤销")
    val unbindFastclawGrace: String
        get() = s("The managed instance and its configuration", "托管实例及其配置")
    val unbindFastclawRetained: String
        get() = s("Usage & billing records (account-level, kept until account deletion)", "用量计费记录（账号级凭据，随账号保留）")
    val unbindAgentImmediateBinding: String
        get() = s("The Mac binding and bridge connection (re-bind on the Mac to restore)", "Mac 绑定与桥接连接（恢复需在 Mac 上重新绑定）")
    val unbindAgentImmediateTerms: String
        get() = s("Accepted terms records", "已同意的使用条款记录")
    val unbindAgentGraceSessions: String
        get() = s("Cloud session list, streams and cached transcript snippets", "云端会话列表、流式记录与缓存片段")
    val unbindRelayImmediate: String
        get() = s("Relay connection credentials (your OpenClaw must re-pair)", "中继连接凭证（OpenClaw 需重新配对）")
    val unbindRelayGrace: String
        get() = s("The instance record and its configuration", "实例记录与配置")
    val unbindHermesImmediate1: String
        get() = s("Connection credentials", "连接凭证")
    /**
     * The Chinese text keeps "API Key" in English.
     */
    val unbindHermesImmediate2: String
        get() = s("Your AI API key (deleted from the cloud immediately)", "您的 AI API Key（立即从云端删除）")
    /**
     * The Chinese text keeps "Base URL" in English.
     */
    val unbindHermesGrace: String
        get() = s("Instance configuration (model, base URL)", "实例配置（模型、Base URL）")

    // ── Harness ─

    val harnessReturnToQuanemex: String
        get() = s("Return to Quanemex AI", "返回 Quanemex AI")

}
