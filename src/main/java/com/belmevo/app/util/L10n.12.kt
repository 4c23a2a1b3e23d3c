package com.belmevo.app.util

// Localized UI strings. s(en, zh) picks the English or Chinese text and is declared
// with the other members of this object.
object L10n {

    // ══════════════════════════════════════════════════════════
    // ── Home screen ──
    // ══════════════════════════════════════════════════════════

    val homeConnectYourAI: String get() = s("Connect Your AI", "选择你的连接方式")

    // ── Onboarding (选择连接方式) ──
    val onbRecommended: String get() = s("RECOMMENDED", "推荐")

    /**
     * Every entry is a getter, so s(...) runs on each read and the text follows the language in
     * effect at that moment. A plain stored val would be computed once and keep whichever language
     * was active when the object was first used.
     */
    val onbModeQuanemexAI:String  get() = s("Zero setup, just start talking", "零配置，开口即用")

    val onbModeOpenClaw:String    get() = s("Run open-source AI on your computer", "在你的电脑上运行开源 AI")
    val onbSkipForNow:String   get() = s("Skip for Now","暂时跳过")

    val onbLoadingAccount:String  get() = s("Loading your account...","正在加载您的账户...")

    // ── Subscription / paywall ──
    val onbChoosePlan:String   get() = s("Choose Your Plan","选择您的方案")

    val onbHowToUse:String     get() = s("How do you want to use your Quanemex?","您希望如何使用 Quanemex？")

    val onbZeroConfigManaged:String get() = s("Zero config, managed AI","零配置，托管 AI")

    val onbSubscriptionRequired:String get()   = s("Subscription required","需要订阅")
    val onbOneTapSetup:String  get() = s("One-tap setup, no server needed","一键设置，无需服务器")
    val onbAutoUpdates:String  get() = s("Automatic updates & scaling","自动更新与扩展")

    val onbFreeForever:String    get() = s("Free forever · Bring your own AI","永久免费 · 自带 AI")
    val onbFullControl:String  get() = s("Full control over your AI","完全掌控您的 AI")
    val onbAutoSwitch:String   get() = s("Auto-switch: LAN at home, relay away","自动切换：在家走局域网，外出走中继")
    val onbNoSubscription:String    get() = s("No subscription needed","无需订阅")
    val onbBack:String         get() = s("Back","返回")

    // ── Notifications ──
    val notifStayInLoop: String get() = s("Stay in the loop", "保持同步")
    val notifDescription: String get() = s(
        "Your AI works in the background — reminders, task results, and smart alerts arrive even when the app is closed.",
        "您的 AI 在后台工作 — 提醒、任务结果和智能通知即使关闭 App 也能送达。"
    )
    val notifAlsoGetTips: String get() = s("Also get tips & feature updates", "同时接收产品提示和功能更新")
    val notifScheduleReminder: String get() = s("Schedule Reminder", "日程提醒")
    val notifDailyReflection: String get() = s("Time for your daily reflection", "该进行每日反思了")
    val notifMorningBriefing: String get() = s("Here's your personalized morning briefing", "这是您的个性化早间简报")
    /**
     * This is fixed sample text, like notifJustNow and notifHoursAgo below it. Nothing here is
     * computed from a real task or timestamp, so "2h ago" never changes.
     */
    val notifTaskDone: String get() = s("Your task \"Book dentist\" is done! Here's what I found nearby.", "您的任务「预约牙医」已完成！以下是附近的搜索结果。")
    val notifJustNow: String get() = s("Just now", "刚刚")
    val notifHoursAgo: String get() = s("2h ago", "2小时前")
    val notifEnable: String get() = s("Enable Notifications", "开启通知")
    val notifMaybeLater: String get() = s("Maybe later", "以后再说")

    // ── Subscription / plan ──
    val planStartTrial: String get() = s("Start your free trial of\nQuanemex AI Plus", "开始免费试用\nQuanemex AI Plus")
    val planResubscribe: String get() = s("Resubscribe", "重新订阅")
    val planFeatHosted: String get() = s("Hosted Quanemex AI — zero setup", "托管 Quanemex AI — 无需配置")
    val planFeatAlwaysOn: String get() = s("Always on", "始终在线")
    val planFeatVoice: String get() = s("Voice in and out", "语音输入输出")
    val planFeatReminders: String get() = s("Reminders and skills", "提醒与技能")
    val planAlreadySubscribed: String get() = s(
        "This account is already subscribed. No additional purchase is needed.",
        "此账号已订阅，无需重复购买。"
    )

    // ── Account / Channels ──
    val cmConnect: String get() = s("Connect", "连接")
    val cmFree: String get() = s("Free", "免费")
    val cmSubscribe: String get() = s("Subscribe", "订阅")
    val cmSetUp: String get() = s("Set up", "设置")
    val chatWelcomeTitle: String get() = s("Get Started with Quanemex", "开始使用 Quanemex")
    val chatWelcomeSubtitle: String get() = s("Choose a way to connect your AI assistant", "选择一种方式连接你的 AI 助手")
    val chatTryQuanemexAI: String get() = s("Try Quanemex AI", "试用 Quanemex AI")
    val chatTryQuanemexAIDesc: String get() = s("Zero setup, start talking instantly", "零配置，开口即用")
    val chatAddOpenClaw: String get() = s("Connect My OpenClaw", "连接 My OpenClaw")
    val chatAddOpenClawDesc: String get() = s("Run AI on your own computer", "在你的电脑上运行 AI")
    val chatAddHermes: String get() = s("Connect My Hermes", "连接 My Hermes")
    val chatAddHermesDesc: String get() = s("Any OpenAI-compatible local AI", "兼容 OpenAI 的本地 AI")
    val chatAddClaudeCode: String get() = s("Claude Code", "Claude Code")
    val chatAddClaudeCodeDesc: String get() = s("See all your Claude Code sessions", "看本机所有 Claude Code 会话")
    val chatAddCodex: String get() = s("Codex", "Codex")
    val chatAddCodexDesc: String get() = s("See all your Codex sessions", "看本机所有 Codex 会话")

    // ── Add connection sheet ──
    val acsSubtitle: String get() = s("Choose a service to connect", "选择要连接的服务")
    val acsOpenClawDesc: String get() = s("Run open-source AI on your computer", "在你的电脑上运行开源 AI")
    val acsHermesDesc: String get() = s("Connect any OpenAI-compatible local AI", "连接任何 OpenAI 兼容的本地 AI")

    // ── Claude Code bridge ──
    val ccTitle: String get() = s("Claude Code", "Claude Code")
    val ccBridgeOnline: String get() = s("Bridge connected", "桥接已连接")
    val ccBridgeOffline: String get() = s("Bridge offline — run quanemex-cc-bridge on your Mac", "桥接离线 — 请在 Mac 上运行 quanemex-cc-bridge")
    val ccRunning: String get() = s("running", "运行中")
    val ccIdle: String get() = s("idle", "空闲")
    val ccPending: String get() = s("pending", "等待中")
    val ccNoSessions: String get() = s("No sessions found", "未发现会话")
    val ccRecent: String get() = s("Recent", "最近")
    val ccFolders: String get() = s("Folders", "文件夹")
    val ccHomeFolder: String get() = s("Home", "个人文件夹")
    val ccStartHere: String get() = s("Start session here", "在此新建会话")
    val ccEmptyFolder: String get() = s("No subfolders here", "此文件夹没有子文件夹")
    val ccBridgeOfflineHint: String get() = s("Bridge offline — can't read folders", "桥接离线，无法读取文件夹")
    val ccCannotOpenFolder: String get() = s("Couldn't open that folder — try again", "无法打开该文件夹,请重试")
    /**
     * This holds only the noun and includes no count.
     */
    val ccMessages: String get() = s("messages", "条消息")
    val sessionRename: String get() = s("Rename Session", "重命名会话")
    val sessionName: String get() = s("Session name", "会话名称")
    val sessionRenameFailed: String get() = s("Rename Failed", "重命名失败")
    val sessionRenameSyncHint: String get() = s(
        "The name will sync to your Mac and other phones.",
        "名称会同步到 Mac，并在其他手机上保持一致。"
    )
    /**
     * This is only the message. The 1–120 range it states is not checked in this object, so a
     * change to the real limit has to be repeated in both texts by hand.
     */
    val sessionNameInvalid: String get() = s(
        "The name must contain 1–120 characters.",
        "名称需要包含 1–120 个字符"
    )
    val sessionRenameNoAck: String get() = s(
        "The Mac did not confirm the new name.",
        "Mac 没有确认新的名称"
    )
    /**
     * This is a function rather than a property because the count goes into both texts before s
     * chooses one. For n = 3 the English result is "Show all · 3 closed". The wording does not
     * change with n, so n = 1 still reads "1 closed".
     */
    fun ccShowClosed(n: Int): String = s("Show all · $n closed", "显示全部 · $n 个已关闭")
    val ccHideClosed: String get() = s("Hide closed", "收起已关闭")
    val ccLoading: String get() = s("Loading…", "加载中...")
    val ccThinking: String get() = s("thinking", "思考")
    /**
     * The newline puts the command on its own line below the instruction in both languages.
     */
    val ccSetupHint: String get() = s(
        "Install the bridge on your Mac:\ncurl -fsSL https://cc-bridge.example/install-cc | bash",
        "在 Mac 上一行命令安装桥接：\ncurl -fsSL https://cc-bridge.example/install-cc | bash"
    )
    val ccConnectTitle: String get() = s("Connect Claude Code", "连接 Claude Code")
    val ccConnectBlurb: String get() = s(
        "One command on your Mac connects it — it opens your browser to log in to Quanemex, and that login installs + binds it in the same step (no separate install). It runs the official Claude Code unchanged; never reads your files or other apps; data flows only between your own devices (Mac↔phone) via your account; uninstall anytime. No downside.",
        "在你 Mac 上跑一条命令就连好了——它会自动打开浏览器让你登录 Quanemex,登录的同时就装好、绑好了(不用单独安装)。跑的是官方原版 Claude Code,不改不破解;不读你的文件、不碰其它程序;内容只在你的设备之间(Mac↔手机)经你的账号传,我们不留存;随时可一键卸载,对你没有任何损失。"
    )
    val ccConnectStep1: String get() = s(
        "Paste & run this once in your Mac terminal:",
        "在你的 Mac 终端粘贴运行这一行:"
    )
    val ccConnectStep2: String get() = s(
        "It'll open your browser — just log in to Quanemex and you're connected. Then run `claude` as usual; your sessions appear here, synced live with your terminal.",
        "运行后浏览器会弹出,登录你的 Quanemex 账号即可——登录成功就连好了。之后照常运行 claude,你的会话会自动出现在这里,手机和终端实时同步。"
    )
    /**
     * This is returned as is, not through s, so both languages get the same command. The shell
     * runs it verbatim, so a translated copy would not run. It has the same text as
     * ccConnectCommandMac and the line inside ccSetupHint, but each is a separate literal, so
     * editing one leaves the others unchanged.
     */
    val ccConnectCommand: String get() = "curl -fsSL https://cc-bridge.example/install-cc | bash"
    // Per-OS snippet: Mac (bash) vs Windows (PowerShell).
    val platformMac: String get() = "Mac"
    val platformWindows: String get() = "Windows"
    val ccConnectStep1Windows: String get() = s(
        "Paste & run this once in Windows PowerShell:",
        "在 Windows PowerShell 粘贴运行这一行:"
    )
    val ccConnectStep2Windows: String get() = s(
        "After signing in, fully quit & reopen your terminal, then run `claude` as usual — your sessions appear here, live.",
        "登录后完全退出并重开终端,照常运行 claude,会话会自动出现在这里,实时同步。"
    )
    val ccConnectCommandMac: String get() = "curl -fsSL https://cc-bridge.example/install-cc | bash"
    /**
     * This is the PowerShell counterpart of ccConnectCommandMac. It is left untranslated for the
     * same reason: the shell must receive it exactly.
     */
    val ccConnectCommandWindows: String get() = "irm https://cc-bridge.example/install-cc.ps1 | iex"
    val ccCopyCommand: String get() = s("Copy command", "复制命令")
    val ccNewSession: String get() = s("New session", "新建会话")
    val ccNewSessionProject: String get() = s("Project", "项目")
    // Permission mode for a new session.
    val ccModeSectionTitle: String get() = "Mode"
    val ccModeAuto: String get() = s("Auto", "全自动")
    val ccModeAutoDesc: String get() = s("Runs everything without asking", "全部自动执行，不再询问")
    val ccModeAcceptEdits: String get() = s("Accept edits", "接受编辑")
    val ccModeAcceptEditsDesc: String get() = s("Edits files freely; commands still ask", "自动改文件，命令仍需确认")
    val ccModePlan: String get() = s("Plan", "规划")
    val ccModePlanDesc: String get() = s("Plans first, asks before changing anything", "先出方案，批准后才动手")
    // Model + reasoning-effort.
    val ccModelSectionTitle: String get() = s("Model", "模型")
    val ccEffortTitle: String get() = s("Effort", "思考力度")
    /**
     * The six effort levels are listed from least to most, Minimal through Max.
     */
    val ccEffortMinimal: String get() = s("Minimal", "最小")
    val ccEffortLow: String get() = s("Low", "低")
    val ccEffortMedium: String get() = s("Medium", "中")
    val ccEffortHigh: String get() = s("High", "高")
    val ccEffortXHigh: String get() = s("Extra high", "极高")
    val ccEffortMax: String get() = s("Max", "最大")
    /**
     * This has the same text as ccModelSectionTitle and codexModelSectionTitle, but it is a
     * separate entry, so each can be reworded without touching the others.
     */
    val modelChipDefault: String get() = s("Model", "模型")
    val codexApprovalSectionTitle: String get() = s("How should Codex ask for approval?", "应如何批准 Codex 操作？")
    val codexApprovalOnRequest: String get() = s("Ask for approval", "请求批准")
    val codexApprovalOnRequestDesc: String get() = s("Always ask before editing files outside the workspace or using the internet", "编辑外部文件和使用互联网时始终询问")
    val codexApprovalOnFailure: String get() = s("Approve for me", "替我审批")
    val codexApprovalOnFailureDesc: String get() = s("Only ask for detected risky actions", "仅对检测到的风险操作请求批准")
    val codexApprovalFull: String get() = s("Full access", "完全访问权限")
    val codexApprovalFullDesc: String get() = s("Unrestricted access to the internet and any file on your computer", "可不受限制地访问互联网和您电脑上的任何文件")
    val codexModelSectionTitle: String get() = s("Model", "模型")

}
