package com.belmevo.app.util

/**
 * Each entry passes the English text first and the Chinese second. Every property is declared with
 * get(), so s runs on each read instead of once when the object is initialised.
 */
object L10n {

    // ── Ring pointer direction calibration / settings ───────────────────────
    fun ringPointerState(state: Int): String = when (state) {
        1 -> s(
            "Lift your finger from the touch window first.",
            "先把手指移开触控窗。"
        )
        2 -> s(
            "Swipe toward the right of the screen, then lift your finger.",
            "向屏幕右方滑一下，然后抬起手指。"
        )
        3 -> s(
            "Reading direction. Lift your finger when the swipe is complete.",
            "正在读取方向，完成滑动后抬起手指。"
        )
        4 -> s(
            "Settings saved on the Ring.",
            "设置已保存在戒指中。"
        )
        // Codes 5, 6 and 10 all say the previous direction or settings were kept. They suit only
        // outcomes where nothing was changed on the Ring.
        5 -> s(
            "Calibration cancelled. Previous direction kept.",
            "校准已取消，原方向保留。"
        )
        6 -> s(
            "Calibration timed out. Previous direction kept. Start again.",
            "校准超时，原方向保留。请重新开始。"
        )
        7 -> s(
            "The swipe did not establish a direction. Swipe straight right and lift your finger.",
            "这次滑动未能确定方向。请向右直滑一次后抬手。"
        )
        // Code 8 reuses ringPointerUnavailable, so both always show the same words. Changing that
        // property changes this prompt too.
        8 -> ringPointerUnavailable
        9 -> s(
            "Calibration is unavailable now. Remove the Ring from its case, release the button and seat the slider in its detent.",
            "现在不能校准。请取出戒指、松开圆键并确认拨杆已到位。"
        )
        10 -> s(
            "Settings could not be saved. Previous settings kept. Read them again and retry.",
            "设置未能保存，原设置保留。请重新读取后重试。"
        )
        else -> ringPointerDirection
    }

    val ringHapticNotice: String
        get() = s(
            "Observe the physical Ring. Vibration does not prove persistence, delivery or completion.",
            "请观察 Ring 的实物反馈。振动不代表保存、送达或任务完成。"
        )

    /**
     * n is inserted unchanged into both texts. The count comes from the caller.
     */
    fun ringLost(n: Int): String = s(
        "Ring storage was full while offline; $n earlier recordings were overwritten",
        "Ring 离线期间存储已满，$n 段较早录音已被覆盖"
    )
    /**
     * The Chinese matches liveVoiceGuideGotIt's; the English differs.
     */
    val ringGotIt: String get() = s("OK", "知道了")

    /**
     * Both texts name the two things to check, Bluetooth on and the Nearby devices permission,
     * before the user retries.
     */
    val ringScanUnavailable: String get() = s(
        "Bluetooth scanning is unavailable. Turn on Bluetooth and allow Nearby devices in Settings, then retry.",
        "无法扫描蓝牙。请打开蓝牙，并在设置中允许附近设备权限后重试。")
    val ringScanEmpty: String get() = s(
        "No Ring found. Open its pairing window, move it closer, then scan again.",
        "未找到 Ring。请打开配对窗口、靠近手机后重新扫描。")
    val ringStopSearch: String get() = s("Stop scanning", "停止扫描")
    val ringCancelConnection: String get() = s("Cancel connection", "取消连接")
    val ringAdd: String get() = s("Add Ring", "添加 Ring")
    val ringAddHint: String get() = s("Put the Ring in its charging case and tap its button once",
        "把 Ring 放进充电盒，短按一次按钮")
    val ringSearching: String get() = s("Searching…", "正在搜索…")
    val ringConnecting: String get() = s("Connecting Ring…", "正在连接 Ring…")
    val ringReady: String get() = s("Ring connected", "Ring 已连接")
    val ringSwitchToPhone: String get() = s(
        "This R2 is in Mac mode. Move its slider to Phone, then reconnect.",
        "这枚 R2 当前在 Mac 档。请拨到手机档，再重新连接。")
    /**
     * The text tells the user that recordings are kept and warns against forgetting the Bluetooth
     * device just to retry. It is separate from ringPairingFailed, which does ask for the device
     * to be removed.
     */
    val ringAuthorizationFailed: String get() = s(
        "Binding not confirmed. Retry the connection. Recordings are preserved; don't forget the Bluetooth device just to retry.",
        "无法确认本账号和这部手机的绑定，请重试连接。录音仍保留；不要仅为重试而在系统蓝牙中忽略设备。")
    val ringNotOwned: String get() = s(
        "This Ring belongs to another account", "这枚 Ring 属于其他账号")
    val ringPairingFailed: String get() = s(
        "Pairing didn't finish. Remove this Ring in Bluetooth settings, then add it again",
        "配对未完成。请在系统蓝牙设置中取消配对这枚 Ring 后重新添加")
    val splashTagline: String get() = s("Connect Claude Code and Codex", "连接 Claude Code 与 Codex")

    // ── Tab bar ─────────────────────────────────────────────────────────────
    val tabHome: String get() = s("Home", "首页")
    val tabChat: String get() = s("Chat", "对话")
    val tabSkills: String get() = s("Skills", "技能")
    val tabSettings: String get() = s("Settings", "设置")
    val headerOpenHome: String get() = s("Open Home drawer", "打开首页侧栏")
    val headerOpenAccount: String get() = s("Open Settings drawer", "打开设置侧栏")

    // ── Chat: Voice ─────────────────────────────────────────────────────────
    val holdToTalk: String get() = s("Hold to Talk", "按住说话")
    val liveVoiceGuideTitle: String get() = s("Hold to speak", "长按说话")
    val liveVoiceGuideBody: String get() = s(
        "Hold the mic — words appear in the box as you speak. Release to keep the draft, then send when you're ready.",
        "按住麦克风，字会一边说一边出现在输入框里。松手后文字留在框里，确认后再发送。")
    /**
     * Its Chinese text matches ringGotIt's, while the English differs ("Got it" versus "OK").
     */
    val liveVoiceGuideGotIt: String get() = s("Got it", "知道了")
    val play: String get() = s("Play", "播放")

    // Chat history
    val history: String get() = s("History", "历史记录")
    val historySent: String get() = s("Sent", "已送达")
    val historyNotSent: String get() = s("Not Sent", "未送达")
    val historyLiveInput: String get() = s("Live Input", "流式输入")
    val historyDictation: String get() = s("Dictation", "听写")

    // Voice recording states and hints
    val transcribing: String get() = s("Transcribing...", "识别中...")
    /**
     * Its Chinese text is the same as transcribing's, so only the English tells the two apart.
     */
    val recognizing: String get() = s("Recognizing...", "识别中...")
    val retry: String get() = s("Retry", "重试")
    val ready: String get() = s("Ready", "就绪")
    val listening: String get() = s("Listening...", "聆听中...")
    val voiceReleaseToSend: String get() = s("Release to Send", "松开发送")

    val voiceNoSessionShort: String get() = s(
        "Current session unavailable; recording not sent", "当前会话不可用，录音未发送")

    val voiceSlideUpToCancel: String get() = s("Slide up to cancel", "上滑取消")
    val voiceReleaseToCancel: String get() = s("Release to cancel", "松开取消")
    val voiceConvertToText: String get() = s("Text", "转文字")
    val voiceReleaseForText: String get() = s("Release for Text", "松开转文字")
    val voiceNoPermission: String get() = s("Microphone permission needed", "需要麦克风权限")
    val voiceTranscribeTimeout: String get() = s("Transcription timed out, try again", "识别超时，请重试")
    val voiceNetworkError: String get() = s("Network error, please retry", "网络错误，请重试")
    /**
     * The 60-second figure is literal text, not read from any limit value. If the recording cap
     * changes, both strings need editing by hand.
     */
    val voiceMaxDuration: String get() = s("Max 60s reached", "已达 60 秒上限")
    val voiceTooShort: String get() = s("Hold longer to talk", "说话时间太短")
    val voiceNoSpeech: String get() = s("No speech detected", "未检测到语音")
    val voiceDeliveryFailed: String get() = s(
        "Message not delivered — try again", "消息未送达，请重试")
    val voiceDeliveryRecovered: String get() = s(
        "Your message was delivered ✓", "刚才那句已送达 ✓")
    /**
     * n is shown over a fixed total of 3, so n = 2 gives "Retrying (2/3)". Nothing here limits n,
     * so n = 4 would read "Retrying (4/3)".
     */
    fun voiceRetryingAttempt(n: Int): String = s(
        "Retrying ($n/3)", "重试中 ($n/3)")
    // Notification title/body for an undelivered message.
    val voiceUndeliveredNotificationTitle: String get() = s(
        "Not delivered · Quanemex", "未送达 · Quanemex")
    val voiceUndeliveredNotificationBody: String get() = s(
        "Your message was not delivered. Tap to check its status.",
        "消息没有送达。点此检查发送状态。")

    // ── Chat: Hardware-card banner ──────────────────────────────────────────
    val hardwareBannerGen: String get() = s("QUANEMEX PIN", "QUANEMEX PIN")
    /**
     * The \n breaks the title onto two lines in both languages.
     */
    val hardwareBannerTitle: String get() = s("Wear\nQuanemex.", "戴上你的\nQuanemex。")
    val hardwareBannerIHaveOne: String get() = s("I have one", "我有一个")
    val hardwareBannerBuyNow: String get() = s("Buy now", "立即购买")

    // ── Chat: Input area ────────────────────────────────────────────────────
    val messagePlaceholder: String get() = s("Message...", "输入消息...")
    val send: String get() = s("Send", "发送")
    val stop: String get() = s("Stop", "停止")
    val ok: String get() = s("OK", "好")

    // ── Chat: Bubble action ─────────────────────────────────────────────────
    val sendFailed: String get() = s("Send failed. Tap to retry.", "发送失败，点击重试")

    // ── Home: Connection status ─────────────────────────────────────────────
    val connecting: String get() = s("Connecting...", "连接中...")
    val authenticating: String get() = s("Authenticating...", "认证中...")
    val reconnecting: String get() = s("Reconnecting...", "重新连接...")
    val disconnected: String get() = s("Disconnected", "已断开")
    val connected: String get() = s("Connected", "已连接")
    val reconnect: String get() = s("Reconnect", "重新连接")

    // ── Home: Connection details ────────────────────────────────────────────
    val allConnected: String get() = s("All Connected", "全部连接")
    val connectionStatus: String get() = s("Connection Status", "连接状态")
    val waiting: String get() = s("waiting", "等待中")
    val statusReady: String get() = s("ready", "就绪")
    val statusOffline: String get() = s("offline", "离线")
    val statusUnavailable: String get() = s("Status unavailable", "未获取状态")
    val confirming: String get() = s("confirming", "正在确认")
    val statusOnline: String get() = s("online", "在线")
    val statusReadOnly: String get() = s("read-only", "只读·需订阅")
    val unknown: String get() = s("unknown", "未知")
    val belmevoAIAgent: String get() = s("Quanemex AI Agent", "Quanemex AI 代理")
    val phoneToServer: String get() = s("Android → Server", "本机 → 服务器")
    val serverToPlugin: String get() = s("Server → Plugin", "服务器 → 插件")
    val pluginToGateway: String get() = s("Plugin → Gateway", "插件 → 网关")
    val readOnlyMode: String get() = s("read-only", "只读模式")
    val paused: String get() = s("paused", "已暂停")

    // ── Home: Building blocks ───────────────────────────────────────────────
    val serverToClaudeCodeMac: String get() = s("Server → Claude Code (Mac)", "服务器 → Claude Code (Mac)")
    val serverToCodexMac: String get() = s("Server → Codex (Mac)", "服务器 → Codex (Mac)")
    val serverToGrokMac: String get() = s("Server → Grok Build (Mac)", "服务器 → Grok Build (Mac)")

    // ── Wizard / Connection status ──────────────────────────────────────────
    val cannotReachServer: String get() = s("Cannot reach server. Check your internet connection.", "无法连接服务器，请检查网络连接。")
    val connectingToQuanemexAI: String get() = s("Connecting to Quanemex AI agent...", "正在连接 Quanemex AI...")
    val openClawOffline: String get() = s("OpenClaw offline \u2014 make sure it's running", "OpenClaw offline — make sure it's running")
    val bridgeOffline: String get() = s("belmevo-bridge offline — make sure it's running", "belmevo-bridge offline — make sure it's running")

    // ── Mode names ──────────────────────────────────────────────────────────
    val modeQuanemexAI: String get() = s("Quanemex AI", "Quanemex AI")
    val modeNextAgent: String get() = s("Next Agent", "Next Agent")
    val modeMyOpenClaw: String get() = s("My OpenClaw", "My OpenClaw")
    val modeMyHermes: String get() = s("My Hermes", "My Hermes")
    val modeManagedAI: String get() = s("Managed AI", "托管 AI")
    val modeYourOwnAI: String get() = s("Your Own AI", "自建 AI")
    val modeAnyOpenAI: String get() = s("Any OpenAI", "任意 OpenAI")

    // ── Settings ────────────────────────────────────────────────────────────
    val settings: String get() = s("Settings", "设置")
    val account: String get() = s("Account", "账户")
    val settingsAccountCloud: String get() = s("Account & Cloud", "账户与云")
    val signOut: String get() = s("Sign Out", "退出登录")

    // Account switcher
    val switchAccount: String get() = s("Switch Account", "切换账号")
    val addAccount: String get() = s("Add Account", "添加账号")
    val signOutAndRemove: String get() = s("Sign out & remove", "退出并移除")
    val currentAccount: String get() = s("Current Account", "当前账号")
    val accountSwitchFailed: String get() = s("Switch failed. Please try again.", "切换失败，请重试")

    val connectionMode: String get() = s("Connection Mode", "连接模式")
    val tokenUsage: String get() = s("TOKEN USAGE", "用量")
    val subscription: String get() = s("Subscription", "订阅")
    val plan: String get() = s("Plan", "套餐")
    val status: String get() = s("Status", "状态")
    val dataPrivacy: String get() = s("Data & Privacy", "数据与隐私")
    val clearChatHistory: String get() = s("Clear Chat History", "清除聊天记录")
    val exportData: String get() = s("Export Data", "导出数据")
    val languageLabel: String get() = s("Language", "语言")

    // Text size
    val textSize: String get() = s("Text Size", "字号")
    val textSizeStandard: String get() = s("Standard", "标准")
    val textSizeLarge: String get() = s("Large", "大")
    val textSizeExtraLarge: String get() = s("Extra Large", "超大")
    val textSizePreview: String get() = s("Preview", "字号预览")
    val developer: String get() = s("Developer", "开发者")
    val developerMode: String get() = s("Developer Mode", "开发者模式")
    val about: String get() = s("About", "关于")
    val version: String get() = s("Version", "版本")

}
