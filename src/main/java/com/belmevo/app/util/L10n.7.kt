package com.belmevo.app.util

// Localized UI text getters for the guide, the "This Mac" computer screens, Grok, and Cursor.
class L10n {

    // ── 新手引导 ───────────────────────────────────────────

    // 隐私说明：不训练模型、不出售、不分享；本机 Agent 可选端到端加密；Quanemex Pro 经过云端。
    val guidePrivacyBody: String
        get() = s(
            "We don't train on your conversations, sell them, or share them. Content sent to agents on your computer (Claude Code, Codex, Cursor, Grok) supports optional end-to-end encryption; you can turn it on in Settings under Advanced Privacy. Quanemex Pro is hosted, so those commands go through the cloud — we say that plainly.",
            "我们不拿对话训练模型，不卖，不共享。发给电脑上 Agent（Claude Code、Codex、Cursor、Grok）的内容支持可选的端到端加密，可在设置「高级隐私」里开启。如果使用 Quanemex Pro 托管，指令会经过云端——这一点我们讲清楚。",
        )

    // 选择 Agent
    val guidePickTitle: String get() = s("Pick an agent you already use. We'll help you connect it.", "选一个你在用的 Agent，我们帮你接上。")
    val guidePickSubtitle: String get() = s("It's fine if you don't have one yet.", "还没有也没关系。")
    /**
     * Unlike its neighbours, this text is a plain literal, so it reads the same in every language.
     */
    val guidePickQuanemexKicker: String get() = "Next Generation AI"
    val guidePickQuanemexDesc: String get() = s("Command Claude Code, Codex, Grok, and Cursor together.", "同时指挥 Claude Code、Codex、Grok、Cursor。")

    // 推荐安装 Mac 端 Quanemex
    val guideMacRecommendTitle: String get() = s("Strongly recommend Quanemex for Mac", "强烈建议装 Mac 端 Quanemex")
    val guideMacBridgeTitle: String get() = s("One-click bridge setup", "一键装桥，轻松连接")
    val guideMacBridgeBody: String get() = s("One tap installs the bridge. No manual configuration.", "点一下，自动装好桥，不用手动配置。")
    val guideMacAgentTitle: String get() = s("Try Quanemex Agent directly", "直接体验 Quanemex Agent")
    val guideMacAgentBody: String get() = s("Let Quanemex work on your computer, keeping your privacy protected.", "在电脑上，让 Quanemex 帮你做事，隐私不泄露。")
    val guideMacDevicesTitle: String get() = s("One account, connected devices", "同一账号，多端互联")
    val guideMacDevicesBody: String get() = s("Connect your phone and computer to unlock remote control.", "手机、电脑连在一起，解锁远程控制。")
    val guideMacInstalled: String get() = s("I’ve installed it", "我已装好")
    /**
     * The chip and OS floor are written into both language texts, not built from values.
     */
    val guideMacInstallRequirements: String get() = s("Apple Silicon · macOS 14 or later", "Apple 芯片 · macOS 14 或更新版本")
    val guideMacInstallCopyLink: String get() = s("Copy download link", "复制下载链接")
    val guideMacInstallLinkCopied: String get() = s("Copied to clipboard", "已复制到剪贴板")

    // 模式卡：本地模型
    val guideModeHermesLocal: String get() = s("Connect your own local model", "连接你自己的本地模型")

    // MARK: - 新手引导分页
    // 语音对话介绍
    val guideVoiceFirstTitle: String get() = s("Speak Naturally,\nGet Instant Response", "自然对话，即时回应")
    val guideVoiceFirstDesc: String get() = s("No typing, no screen needed.\nPress and speak — your AI hears and responds.", "不需要打字，不需要看屏幕。\n按住说话，AI 听懂你、回应你。")

    // AI 能力总览
    val guideAiCapTitle: String get() = s("Remembers You,\nActs for You", "记住你，帮你做事")
    val guideAiCapSubtitle: String get() = s("More than answers — your partner in action", "不只是回答问题，更是你的行动伙伴")
    val guideRemembersTitle: String get() = s("Remembers Everything", "记住你的一切")
    val guideRemembersDesc: String get() = s("Remembers people, events, and preferences for weeks", "记住你说过的人、事、偏好，持续数周不忘")
    val guideRemindersTitle: String get() = s("Smart Reminders", "智能提醒")
    val guideRemindersDesc: String get() = s("Say \"remind me at 3pm tomorrow\" and get a push notification on time", "对话中说\"明天下午三点提醒我\"，到时推送到手机")
    val guidePhoneSkillsTitle: String get() = s("Phone Skills", "调用手机能力")
    val guidePhoneSkillsDesc: String get() = s("Check calendar, search contacts, set reminders — all by voice", "查日历、翻通讯录、设提醒事项 — 动口不动手")

    // 独立伙伴
    val guideYourOwnAI: String get() = s("Your Own AI,\nRunning Just for You", "你的专属 AI\n独立运行")
    /**
     * The limit of 10 appears in both language texts; change both together.
     */
    val guideYourOwnAISubtitle: String get() = s("Independent memory and personality.\nCreate up to 10, each with its own role.", "独立的记忆、独立的个性。\n最多创建 10 个，各司其职。")
    val guideTagMemory: String get() = s("Memory", "独立记忆")
    val guideTagPersonality: String get() = s("Personality", "独立个性")
    val guideTagHistory: String get() = s("History", "对话历史")

    // 连接配置
    val guideConnectYourWay: String get() = s("Connect Your Way", "多种方式，随心连接")
    val guideConnectSubtitle: String get() = s("Choose the way that works best for you", "选择最适合你的使用方式")
    val guideModeQuanemexAI: String get() = s("Zero setup, just start talking", "零配置，开口即用")
    val guideModeClaudeCode: String get() = s("Drive Claude Code on your Mac", "远程接管 Mac 上的 Claude Code")
    val guideModeCodex: String get() = s("Drive Codex on your Mac", "远程接管 Mac 上的 Codex")
    /**
     * The English is already uppercase in the string itself; the Chinese text has no letter case.
     */
    val guideRecommended: String get() = s("RECOMMENDED", "推荐")


    // MARK: Grok Build 与电脑端
    val grokTitle: String get() = s("Grok Build", "Grok Build")
    /**
     * The English names a Mac, while the Chinese says "this computer"; computerHarnessChip and
     * computerDisconnected follow the same split.
     */
    val computerTitle: String get() = s("This Mac", "这台电脑")
    val computerHarnessCloud: String get() = s("Cloud", "云端")
    val computerHarnessChip: String get() = s("Mac", "电脑")
    val computerSubtitle: String get() = s("Quanemex on this Mac: files, shell, skills", "这台电脑上的 Quanemex：文件、命令、技能")
    val computerComposer: String get() = s("Message Quanemex on this Mac", "发给这台电脑上的 Quanemex")
    val computerNewSession: String get() = s("New session", "新建会话")
    val computerOffline: String get() = s("This Mac is offline or the computer agent is not serving", "电脑没开或 Quanemex 电脑端未在服务")
    val computerPaperLoading: String get() = s("Loading computer conversation…", "正在读取电脑会话…")
    val computerPaperEmpty: String get() = s("Start a conversation on this computer", "在这台电脑上开始新会话")
    val computerToolDetails: String get() = s("Tool details", "工具记录")
    /**
     * A notice and an action are joined by " · " in one string, so both languages keep the same
     * order.
     */
    val computerCopyFullText: String get() = s("Message shortened · Copy full text", "内容已截短 · 复制全文")
    val computerExpanded: String get() = s("Expanded", "已展开")
    val computerCollapsed: String get() = s("Collapsed", "已收起")
    val computerDisconnected: String get() = s("This Mac is disconnected", "电脑未连接")
    val computerInstallTitle: String get() = s("Open Quanemex on your computer", "打开电脑上的 Quanemex")
    val computerInstallBody: String get() = s(
        "Install Quanemex on your computer and sign in with the same account to chat here.",
        "在电脑安装并登录同一账号后，这里才能对话。",
    )
    val computerFeatureRemote: String get() = s("Remote-control your computer", "远程控制电脑")
    val computerFeatureAgents: String get() = s("Drive Claude Code, Codex, Grok, and Cursor", "指挥 Claude Code / Codex / Grok / Cursor")
    val computerFeatureLocal: String get() = s("Quanemex on this computer: files, shell, skills", "这台电脑上的 Quanemex：文件、命令、技能")
    val computerDownload: String get() = s("Download", "去下载")
    val grokConnectTitle: String get() = s("Connect Grok Build", "连接 Grok Build")
    /**
     * Keep this in line with cursorConnectBlurb and with the Advanced Privacy wording in
     * guidePrivacyBody, since all three describe the same optional encryption.
     */
    val grokConnectBlurb: String get() = s("Run one command on your Mac, then sign in via your browser. It uses the official Grok Build; optional Advanced Privacy can end-to-end encrypt content, and you can uninstall anytime.", "在 Mac 上跑一条命令，浏览器登录即连好。使用官方 Grok Build；可选开启高级隐私端到端加密内容，随时可卸载。")
    val grokConnectStep1: String get() = s("Paste & run this in your Mac terminal:", "在 Mac 终端粘贴运行:")
    /**
     * The lowercase "grok" is the command to type, not the product name; keep it lowercase in both
     * languages.
     */
    val grokConnectStep2: String get() = s("After signing in, run grok as usual — your sessions appear here, live.", "登录后照常运行 grok，会话会自动出现在这里，实时同步。")

    // Windows 专用变体：登录后需完全退出并重开终端。
    val grokConnectStep1Windows: String get() = s("Paste & run this in Windows PowerShell:", "在 Windows PowerShell 粘贴运行:")
    /**
     * Only the Windows variants add the step to fully quit and reopen the terminal; the Mac step 2
     * texts leave it out.
     */
    val grokConnectStep2Windows: String get() = s("After signing in, fully quit & reopen your terminal, then run grok as usual — your sessions appear here, live.", "登录后完全退出并重开终端,照常运行 grok,会话会自动出现在这里,实时同步。")

    // 一行安装命令，默认为 macOS（bash）版本。
    val grokConnectCommand: String get() = grokConnectCommandMac

    // 分平台安装命令：bash 与 PowerShell。
    val grokConnectCommandMac: String get() = "curl -fsSL https://install.example/install-grok | bash"
    /**
     * PowerShell form: irm (Invoke-RestMethod) downloads the script and iex (Invoke-Expression)
     * runs it in the current session. It is a plain literal, the same in every language, because
     * it is pasted into a shell as-is.
     */
    val grokConnectCommandWindows: String get() = "irm https://install.example/install-grok.ps1 | iex"
    val grokCopyCommand: String get() = s("Copy command", "复制命令")
    val grokCopied: String get() = s("Copied", "已复制")
    val grokSubtitle: String get() = s("Drive Grok Build on your Mac", "远程接管 Mac 上的 Grok Build")

    // Cursor 接入
    val cursorTitle: String get() = s("Cursor", "Cursor")
    val cursorConnectTitle: String get() = s("Connect Cursor", "连接 Cursor")
    /**
     * The same text as grokConnectBlurb with only the product name changed; edit the two together.
     */
    val cursorConnectBlurb: String get() = s(
        "Run one command on your Mac, then sign in via your browser. It uses the official Cursor; optional Advanced Privacy can end-to-end encrypt content, and you can uninstall anytime.",
        "在 Mac 上跑一条命令，浏览器登录即连好。使用官方 Cursor；可选开启高级隐私端到端加密内容，随时可卸载。",
    )
    val cursorConnectStep1: String get() = s("Paste & run this in your Mac terminal:", "在 Mac 终端粘贴运行:")
    val cursorConnectStep2: String get() = s("After signing in, use Cursor as usual — your sessions appear here, live.", "登录后照常使用 Cursor，会话会自动出现在这里，实时同步。")

    // Windows 专用变体：同 Grok。
    val cursorConnectStep1Windows: String get() = s("Paste & run this in Windows PowerShell:", "在 Windows PowerShell 粘贴运行:")
    /**
     * The Windows text says "Cursor Agent", while the Mac step 2 says "Cursor".
     */
    val cursorConnectStep2Windows: String get() = s("After signing in, fully quit & reopen your terminal, then use Cursor Agent as usual — your sessions appear here, live.", "登录后完全退出并重开终端,照常使用 Cursor Agent,会话会自动出现在这里,实时同步。")

    // 一行安装命令，默认为 macOS（bash）版本。
    val cursorConnectCommand: String get() = cursorConnectCommandMac
    /**
     * bash form: -f makes curl fail on an HTTP error instead of passing the error page to bash,
     * -sS hides progress but still shows errors, and -L follows redirects. It is a plain literal,
     * the same in every language.
     */
    val cursorConnectCommandMac: String get() = "curl -fsSL https://install.example/install-cursor | bash"
    /**
     * Pairs with cursorConnectStep1Windows; the Mac command pairs with cursorConnectStep1, which
     * names the Mac terminal.
     */
    val cursorConnectCommandWindows: String get() = "irm https://install.example/install-cursor.ps1 | iex"
    val cursorCopyCommand: String get() = s("Copy command", "复制命令")
    val cursorCopied: String get() = s("Copied", "已复制")
    /**
     * This text says the stop has been sent but has not happened yet, so it should not read as
     * done.
     */
    val cursorStopRequested: String get() = s("Stop requested; waiting for Cursor.", "请求已发送，等待 Cursor 停止。")
    val cursorSourceScopeUnverified: String get() = s("Source context scope is unverified", "来源范围尚未核实")
    val cursorSourceHasNewContent: String get() = s("The original chat has new content", "原会话有新内容")
    val cursorContinuationDisclosure: String get() = s("Continue in Cursor CLI; the original Desktop chat does not sync automatically.", "后续在 Cursor CLI 中继续；桌面原聊天不自动同步。")
    val cursorContinuationLearnMore: String get() = s("Learn more", "了解详情")
    val cursorContinuationAlreadyKnow: String get() = s("I already know", "我已知晓")
    val cursorDeliveryCheck: String get() = s("Check status", "核对状态")
    val cursorWaitingForSession: String get() = s("Waiting for the session", "等待会话就绪")
    val cursorQueued: String get() = s("Queued", "已排队")
    val cursorNotSent: String get() = s("Not sent", "尚未发送")
    /**
     * The English text does not mention retrying; the Retry action is a separate string,
     * cursorDeliveryRetry.
     */
    val cursorDeliveryFailedRetryable: String get() = s("Not delivered", "未送达")
    val cursorDeliveryRetry: String get() = s("Retry", "重试")
    val cursorDeliveryDelete: String get() = s("Delete", "删除")
    val cursorSort: String get() = s("Sort", "排序")
    val cursorThought: String get() = s("Thought", "思考")
    val cursorConnecting: String get() = s("Checking Cursor", "正在检查 Cursor")

}
