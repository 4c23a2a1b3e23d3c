package com.belmevo.app.util

/**
 * Holds the user-facing text for one AppLanguage. Every entry lists the English text first and the
 * Chinese text second. The private constructor means instances can only be created from inside
 * this class. The language is fixed for the life of an instance.
 */
class L10n private constructor(private val language: AppLanguage) {

    /**
     * Each property uses a getter with no backing field, so its text is produced on every read
     * rather than stored. The embedded \n splits the placeholder into two lines in both languages.
     * The SOUL.md file name is left untranslated in both languages.
     */
    val agentCreatePersonalityPlaceholder: String get() = s(
        "Describe the agent's personality and behavior...\nThis becomes the SOUL.md that defines the agent",
        "描述智能体的性格和行为方式...\n这将作为 SOUL.md 定义智能体的人设"
    )
    val agentCreateMemory: String get() = s("Initial Memory", "初始记忆 (MEMORY)")
    val agentCreateMemoryPlaceholder: String get() = s(
        "Initial info for the agent to remember...\ne.g. user preferences, background context",
        "智能体需要记住的初始信息...\n例如用户偏好、背景知识等"
    )
    val agentCreateCancel: String get() = s("Cancel", "取消")
    val agentCreateCreate: String get() = s("Create", "创建")
    val agentTemplateEnglishTeacher: String get() = s("English Teacher", "英语老师")

    val agentTemplateWorkAssistant: String get() = s("Work Assistant", "工作助手")

    val agentTemplateFriendlyCompanion: String get() = s("Friendly Companion", "暖心伙伴")

    val agentTemplateCreativeWriter: String get() = s("Creative Writer", "创意写手")

    val agentTemplateStudyTutor: String get() = s("Study Tutor", "学习导师")

    val chatModelTitle: String get() = s("AI Model", "AI Model")
    val chatCurrent: String get() = s("Current", "Current")
    val chatAttachPhotos: String get() = s("Photos", "Photos")
    val chatAttachFiles: String get() = s("Files", "Files")
    val chatAttachCamera: String get() = s("Camera", "拍照")
    val chatActionSelectText: String get() = s("Select Text", "选择文本")
    val chatActionQuote: String get() = s("Quote", "引用")
    val chatActionResend: String get() = s("Resend", "重新发送")

    val chatSelectTextDone: String get() = s("Done", "完成")
    val chatSendFailedTitle: String get() = s("Message not sent", "消息未发送")
    val chatSendFailedMessage: String get() = s(
        "This message failed to send. Resend or delete it?",
        "这条消息发送失败。重新发送还是删除？"
    )

    val chatDeleteConfirmTitle: String get() = s("Delete message?", "删除消息？")
    val chatDeleteConfirmMessage: String get() = s(
        "This message will be removed from this device.",
        "这条消息将从本机移除。"
    )

    val chatFileExpired: String get() = s("File expired", "File expired")
    /**
     * This is a format string and needs one integer argument for %d. For example, formatting with
     * 72 gives "File too large (72 MB). Maximum size is 50 MB." The 50 MB figure is literal text,
     * not a parameter. Passing a non-integer to %d throws IllegalFormatConversionException.
     */
    val chatFileTooLarge: String get() = s("File too large (%d MB). Maximum size is 50 MB.", "File too large (%d MB). Maximum size is 50 MB.")
    val chatMonthlyUsageUsedUp: String get() = s(
        "This month's Quanemex AI usage is used up. Upgrade, or wait until next month.",
        "本月 Quanemex AI 额度已用完。请升级，或等到下个月。"
    )
    val noInstanceForMode: String get() = s(
        "Not connected. Check your subscription, or make sure OpenClaw / Hermes is running.",
        "未连接。请检查订阅，或确认 OpenClaw / Hermes 是否在运行。"
    )
    val connectedOnOther: String get() = s(
        "Your account is connected on another device.",
        "您的账户已在其他设备上连接。"
    )
    val loginDevicesTitle: String get() = s("Login Devices", "登录设备")

    val loginDevicesSubtitle: String get() = s(
        "Manage signed-in devices. One computer is used as yours; if you have more than one, choose where new Claude Code and Codex sessions go.",
        "管理已登录设备。只有一台电脑时它就是你的电脑；多台时再在这里选择 Claude Code 和 Codex 的新会话发到哪台。"
    )

    val currentControlComputer: String get() = s("Current Control Computer", "当前控制电脑")

    val otherComputers: String get() = s("Other Computers", "其他电脑")

    val phonesAndTablets: String get() = s("Phones and Tablets", "手机与平板")

    val currentControl: String get() = s("Current", "当前控制")

    val noCurrentControlComputer: String get() = s("Choose computer", "选择电脑")

    val noLoginComputer: String get() = s(
        "No computer is signed in yet. Open Quanemex on a computer with this account.",
        "还没有电脑登录。在电脑上打开 Quanemex 并登录同一账号。"
    )

    /**
     * Unlike the properties, these functions insert the name with Kotlin string templates when
     * called, so the result needs no further formatting. Any % in the name stays literal. The
     * Chinese text wraps the name in 「」 corner brackets, while the English text uses no quotes.
     */
    fun agentSwitchComputerTitle(name: String): String = s(
        "Switch to $name?",
        "切换到「$name」？"
    )

    /**
     * This text matches switchControlComputerMessage in saying existing sessions stay on their
     * original computer. Keep the two in step when editing either.
     */
    val agentSwitchComputerMessage: String get() = s(
        "Claude Code, Codex, Grok and Cursor will all use this computer. Existing conversations and running tasks will stay on their original computer. Only bridges linked to this account will be used; the bridge account on the computer will not change.",
        "Claude Code、Codex、Grok 和 Cursor 将一起改用这台电脑。已有会话和正在运行的任务会留在原电脑。只会使用连接当前账号的桥，不会更改电脑上桥的账号。"
    )

    val agentSwitchComputerConfirm: String get() = s("Switch computer", "切换电脑")

    val switchComputer: String get() = s("Switch", "切换")

    val useThisComputer: String get() = s("Use this", "使用这台")

    val switchControlComputer: String get() = s("Switch control computer?", "切换控制电脑？")

    val useControlComputer: String get() = s("Use this computer?", "使用这台电脑？")

    /**
     * The name is wrapped in curly quotes in both languages. An empty name yields a pair of empty
     * quotes.
     */
    fun switchControlComputerMessage(name: String): String = s(
        "New sessions will go to “$name”. Claude Code and Codex switch together; existing sessions stay with their original computer.",
        "新会话将发送到“$name”。Claude Code 和 Codex 会一起切换；已有会话仍保留在原电脑。"
    )

    /**
     * The reason is inserted as given and is not translated. An English reason will appear inside
     * the Chinese text unchanged.
     */
    fun switchControlComputerFailed(reason: String): String = s(
        "Failed to switch computer: $reason",
        "切换失败：$reason"
    )

    /**
     * The same name can appear here and in newSessionsComputer. The first describes where an
     * existing session lives, the second where new sessions are sent.
     */
    fun sessionComputer(name: String): String = s(
        "Session computer: $name",
        "会话所在电脑：$name"
    )

    fun newSessionsComputer(name: String): String = s(
        "New-session computer: $name",
        "新会话电脑：$name"
    )

    val online: String get() = s("Online", "在线")

    val loginDeviceThisDevice: String get() = s("This device", "本机")

    val loginDeviceUnknownName: String get() = s("Unknown device", "未知设备")

    val loginDeviceNeverSeen: String get() = s("Never", "从未")

    val platformIOS: String get() = s("iPhone", "iPhone")

    val platformAndroid: String get() = s("Android", "Android")

    /**
     * The trailing space in both languages separates this prefix from whatever text is appended
     * after it. Trimming it would run the two together.
     */
    val loginDeviceLastActivePrefix: String get() = s("Last active ", "最后活跃 ")

    val revokeThisDevice: String get() = s("Sign out current device", "退出当前设备")

    val revokeOtherDevice: String get() = s("Sign out this device", "退出该设备")

    val loginDevicesEmpty: String get() = s("No other devices", "暂无其他设备")

    val loginDevicesLoadFailed: String get() = s("Couldn't load devices", "无法加载设备")

    val kickedTitle: String get() = s("Disconnected", "已断开连接")

    val kickedBody: String get() = s(
        "Your account was signed in on another device, so this device has been disconnected.",
        "你的账号已在另一台设备登录，此设备已断开连接。"
    )

    val sessionExpiredTitle: String get() = s("Session Expired", "会话已过期")
    val sessionExpiredBody: String get() = s(
        "Your account password was changed. Please sign in again.",
        "你的账号密码已修改，请重新登录。"
    )

    val kickedReLogin: String get() = s("Sign in again", "重新登录")

    val appeal: String get() = s("Appeal", "申诉")

    val appealSubmitting: String get() = s("Submitting…", "提交中…")

    val appealSubmitted: String get() = s("Submitted — we'll contact you soon.", "已提交，我们会尽快联系你。")

    val appealFailed: String get() = s("Couldn't submit. Please try again.", "提交失败，请重试。")
    val changePassword: String get() = s("Change Password", "修改密码")
    val changePasswordSubtitle: String get() = s("Other devices will be signed out", "其他设备将退出登录")
    val changePasswordNewLabel: String get() = s("New password", "新密码")
    val changePasswordCurrentLabel: String get() = s("Current password", "当前密码")
    val changePasswordCurrentIncorrect: String get() = s("Current password is incorrect", "当前密码错误")

    val changePasswordMismatch: String get() = s("Passwords do not match", "两次输入的密码不一致")

    /**
     * Both languages ask for the same literal word DELETE, so the text to type does not change
     * with the language.
     */
    val deleteAccountTypeToConfirm: String get() = s("Type DELETE to confirm", "输入 DELETE 确认")
    val deleteForever: String get() = s("Delete Forever", "永久删除")

    val changePasswordSubmit: String get() = s("Update Password", "更新密码")
    val changePasswordSubmitting: String get() = s("Updating…", "更新中…")
    val changePasswordSuccess: String get() = s("Password updated. Other devices have been signed out.", "密码已更新，其他设备已退出登录。")
    val changePasswordFailed: String get() = s("Couldn't update password. Please try again.", "更新失败，请重试。")
    /**
     * The minimum length of 8 is stated in both languages. Change both together.
     */
    val changePasswordTooShort: String get() = s("Password must be at least 8 characters.", "密码至少 8 位。")
    val setupGateTitle: String get() = s("Connect OpenClaw", "连接 OpenClaw")

    /**
     * This is a format string with a single %s. For example, formatting with "Chat" gives "Chat
     * requires an OpenClaw connection. Choose how you'd like to use your Quanemex." Supplying no
     * argument throws MissingFormatArgumentException.
     */
    val setupGateBodyTemplate: String get() = s(
        "%s requires an OpenClaw connection. Choose how you'd like to use your Quanemex.",
        "%s 需要 OpenClaw 连接，请选择使用方式。"
    )

    val setupOptionQuanemexAISubtitle: String get() = s("Subscription required, zero config", "订阅后即用，无需配置")

    val setupOptionMyOpenClawSubtitle: String get() = s("Free forever, bring your own AI", "永久免费，自带 AI")

    val loginFailed: String get() = s("Login failed", "登录失败")

    val networkError: String get() = s("Network error", "网络错误")

    val unknownError: String get() = s("Unknown error", "未知错误")

    val back: String get() = s("Back", "返回")

    val loading: String get() = s("Loading...", "加载中...")

    val add: String get() = s("Add", "添加")

    val yes: String get() = s("Yes", "是")

    val no: String get() = s("No", "否")

    val notLoggedIn: String get() = s("Not logged in", "未登录")

    val dictionarySubtitle: String get() = s("Improve STT accuracy", "提高语音识别准确率")

    val notifications: String get() = s("Notifications", "通知")

    val notificationsSubtitle: String get() = s("Push and alerts", "推送与提醒")

    val dataPrivacySubtitle: String get() = s("Cache and analytics", "缓存与统计")

    val guide: String get() = s("Guide", "使用指南")

    val guideSubtitle: String get() = s("Getting Started", "快速入门")

    val aboutSubtitle: String get() = s("Version info & legal", "应用版本与法律")

    val debugLog: String get() = s("Debug Log", "调试日志")

    val debugLogSubtitle: String get() = s("Developer log output", "开发者日志")

    val voiceHistory: String get() = s("Voice History", "语音历史")

    val voiceHistorySubtitle: String get() = s("Past recordings", "历史录音")

    val dictionary: String get() = s("Dictionary", "自定义词典")

    val moreSettings: String get() = s("More Settings", "更多设置")

    val moreSettingsSubtitle: String get() = s("Feedback · Text Size · Privacy · About", "反馈 · 字号 · 隐私 · 关于")

    val skillsSettingsSubtitle: String get() = s("Device · Cloud", "设备技能 · 云端技能")

    val addComputer: String get() = s("Add computer", "添加电脑")

    val computerConnectionGuide: String get() = s(
        "Install and open Quanemex on the computer, then sign in with the same Quanemex account as your phone. It will appear here automatically. No other Agent is required.",
        "在要添加的电脑上安装并打开 Quanemex，登录与手机相同的 Quanemex 账号。电脑会自动出现在这里，无需接入其他 Agent。"
    )

    val downloadComputerApp: String get() = s("Get Quanemex for your computer", "获取电脑版 Quanemex")

    val computerNotVisible: String get() = s(
        "Computer missing? Check the Quanemex account on both devices and make sure the computer is online, signed in and its connection is enabled.",
        "没有看到电脑？请核对两端的 Quanemex 账号，并确认电脑已联网、没有退出账号或停用连接。"
    )

    val agentAccountScope: String get() = s("Services for this account", "当前账号的服务")

    val agentChooseComputer: String get() = s("Choose the computer for your Agent", "先选择要接入 Agent 的电脑")

    val agentTerminalSetup: String get() = s(
        "No desktop app? Connect using the terminal",
        "没有电脑版 App？使用终端接入"
    )

    fun agentOnComputer(name: String): String = s("Connect on $name", "接入到「$name」")
}
