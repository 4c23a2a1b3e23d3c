package com.belmevo.app.util

import kotlin.Pair

// Localized text for agent setup, subscriptions, billing, chat history, usage statistics,
// account actions and the onboarding guide.
object L10n {

    // ── Agent setup ───────────────────────────────────────────

    /** Page subtitle: tells the user where to do the install on the computer. */
    fun agentSetupSteps(agent: String, computer: String): String = s(
        "On $computer, open Quanemex → Agent Control → $agent. If needed, install $agent and sign in to its account, then choose Install & Connect. This page updates when connected.",
        "在「$computer」打开 Quanemex → Agent Control → $agent。如尚未安装 $agent，先完成安装和它自己的账号登录，再点「安装并连接」。完成后这里会自动更新。",
    )

    val agentNotLinkedTitle: String
        get() = s(
            "This computer isn't connected to Quanemex yet",
            "这台电脑还没连上 Quanemex",
        )

    /**
     * In Chinese the computer name is wrapped in 「」, so a name passed with its own quotes would
     * show them twice.
     */
    fun agentNotLinkedBody(agent: String, computer: String): String = s(
        "$agent on $computer isn't linked to this account. On that computer, open Quanemex → Agent Control → $agent and choose Install & Connect.",
        "「$computer」上的 $agent 还没连接当前账号。在这台电脑打开 Quanemex → Agent Control → $agent，点「安装并连接」。",
    )

    val agentConnectAction: String
        get() = s("Connect", "去连接")

    val agentRefreshStatus: String
        get() = s("Refresh status", "刷新状态")

    /**
     * This is lowercase so it reads correctly when used as the computer argument mid-sentence, as
     * in "On this computer, open Quanemex…".
     */
    val agentThisComputer: String
        get() = s("this computer", "这台电脑")

    /** Friendly status line for one engine row. */
    fun agentSetupStatus(status: String): String = when (status) {
        "connected" -> s("Connected · Online", "已接入 · 在线")
        "offline" -> s("Connected · Offline", "已接入 · 离线")
        "notConnected" -> s("Not connected", "尚未接入")
        else -> s("Status unavailable", "暂时无法获取状态")
    }

    /** Label for connecting an agent. */
    val addConnection: String
        get() = s("Connect an Agent", "接入 Agent")

    /** Prompt shown when nothing is bound yet. */
    val bindPromptTitle: String
        get() = s("No connection yet", "还没有可用的连接")
    /**
     * This text points to the switcher, which matches the bindPromptGoSwitch action label. Keep
     * the two in step if either is renamed.
     */
    val bindPromptMessage: String
        get() = s(
            "You haven't connected anything yet. Open the switcher at the top to subscribe to Quanemex AI, connect your own OpenClaw / Hermes, or pair a hardware device before sending.",
            "你还没有绑定任何连接。请在上方的「切换」里订阅 Quanemex AI、连接你自己的 OpenClaw / Hermes，或配对硬件设备后再发送。",
        )
    val bindPromptGoSwitch: String
        get() = s("Open Switcher", "去切换")
    val bindPromptCancel: String
        get() = s("Cancel", "取消")

    val renewsOn: String
        get() = s("Renews on", "续费日期")

    val subscriptionCanceling: String
        get() = s("Cancels at period end", "将在到期时取消")

    val manageInAppStore: String
        get() = s("Manage in App Store", "在 App Store 管理")

    val managePayment: String
        get() = s("Manage payment and subscription", "管理付款与订阅")

    val subscriptionRenew: String
        get() = s("Renew subscription", "续订套餐")

    val subscriptionPeriodEnds: String
        get() = s("Subscription period ends", "订阅周期结束于")

    /**
     * This shares the five-hour wording with subscriptionUsageWindow, but the Chinese texts
     * differ. Changing one does not change the other.
     */
    val billingWindow: String
        get() = s("5 hr window", "5 小时用量")

    val currentSubscriptionPlan: String
        get() = s("Current plan", "当前套餐")
    val subscriptionAccessActive: String
        get() = s("Active", "有效")
    val subscriptionRenewalOff: String
        get() = s("Renewal off", "续订已关闭")
    val subscriptionUsageWindow: String
        get() = s("5-hour usage", "5 小时额度")
    val subscriptionUsageMonthly: String
        get() = s("Monthly usage", "本月额度")
    val pastSubscriptions: String
        get() = s("Past subscriptions", "过往订阅")
    /**
     * The date is inserted as an already formatted string. No date formatting happens here.
     */
    fun subscriptionAccessUntil(date: String): String =
        s("Access until $date", "有效期至 $date")
    fun subscriptionPeriodEndDate(date: String): String =
        s("Period end date $date", "周期结束日期 $date")
    /**
     * Hours and minutes are printed as passed, with no padding or clamping. For example, 2 and 5
     * give "Resets in 2h 5m", so the caller must split the total duration first.
     */
    fun subscriptionResetsIn(hours: Long, minutes: Long): String =
        s("Resets in ${hours}h ${minutes}m", "$hours 小时 $minutes 分钟后重置")
    /**
     * The percent is inserted unchanged, so a value above 100 or below 0 shows as is.
     */
    fun subscriptionPercentUsed(percent: Int): String =
        s("$percent% used", "$percent% 已用")

    /**
     * The English says "Monthly" while the Chinese reads "this month's usage". The pair is not a
     * literal translation.
     */
    val billingMonthly: String
        get() = s("Monthly", "本月用量")

    /**
     * Matching is exact and case-sensitive. Both "canceled" and "cancelled" give the same text,
     * and so do "none" and "inactive". "canceling" means auto-renewal is off, not that access has
     * ended. Any other value falls to a neutral "unknown" text rather than failing.
     */
    fun billingState(state: String): String = when (state) {
        "active" -> s("Active", "有效")
        "expired" -> s("Expired", "已到期")
        "incomplete" -> s("Payment incomplete", "付款未完成")
        "paused" -> s("Subscription paused", "订阅已暂停")
        "unpaid" -> s("Unpaid", "尚未付款")
        "canceled" -> s("Canceled", "已取消")
        "none" -> s("No subscription", "未订阅")
        "inactive" -> s("No subscription", "未订阅")
        "canceling" -> s("Auto-renewal off", "已关闭自动续订")
        "cancelled" -> s("Canceled", "已取消")
        "past_due" -> s("Payment past due", "付款逾期")
        else -> s("Subscription status unknown", "订阅状态待确认")
    }

    val subscriptionChecking: String
        get() = s("Checking subscription…", "正在确认订阅…")
    val subscriptionRetry: String
        get() = s(
            "Couldn't check subscription. Tap to retry",
            "暂时无法确认订阅，点击重试",
        )

    /** Empty-state headline. */
    val chatReadyTitle: String
        get() = s("What would you like to do?", "今天想做些什么？")

    /** Shown while the conversation history loads. */
    val chatLoadingHistory: String
        get() = s("loading history...", "加载历史...")

    // ── Chat error strings ───────────────────────────────────

    /** History could not be loaded because the network is unavailable. */
    val chatHistoryReadOffline: String
        get() = s(
            "Network unavailable. Couldn't load this conversation. Tap to retry",
            "网络不可用，暂时读不到这场对话，点按重试",
        )

    /** Quanemex did not respond while loading history. */
    val chatHistoryReadNotResponding: String
        get() = s(
            "Quanemex isn't responding. Couldn't load this conversation. Tap to retry",
            "Quanemex 暂时没有响应，读不到这场对话，点按重试",
        )

    /** OpenClaw on the user's computer is offline while loading history. */
    val chatHistoryReadAgentOffline: String
        get() = s(
            "OpenClaw on your computer is offline. Couldn't load this conversation. Tap to retry",
            "电脑上的 OpenClaw 离线，暂时读不到这场对话，点按重试",
        )

    // ── Usage Stats (Voice Input) ────────────────────────────

    val usageStats: String
        get() = s("Usage Stats", "使用统计")
    val usageVoiceTitle: String
        get() = s("Voice Input", "语音输入")
    fun usageSaved(time: String): String =
        s("Quanemex saved you $time of typing", "Quanemex 帮你省下 $time 打字时间")
    /**
     * The "+" is added here, so n must not already carry a sign. For example, "12" becomes "+12
     * this month".
     */
    fun usageThisMonth(n: String): String = s("+$n this month", "本月 +$n")
    /**
     * "PIN" is the hardware source. Both counts arrive preformatted as strings.
     */
    fun usageSourceSplit(ble: String, app: String): String =
        s("PIN $ble / Phone $app", "硬件 PIN $ble / 手机 $app")
    val usageStreak: String
        get() = s("Streak", "连续使用")
    /**
     * For example, 3 gives "3d" in English and "3 天" in Chinese.
     */
    fun usageDays(n: Int): String = s("${n}d", "$n 天")
    val usageVoiceCount: String
        get() = s("Voice Notes", "语音条数")
    val usageAvgPerNote: String
        get() = s("Avg / Note", "平均每条")
    val usageThisMonthLabel: String
        get() = s("This Month", "本月")
    val usageTimeSaved: String
        get() = s("Time Saved", "节约时间")
    val usageEmpty: String
        get() = s(
            "Start talking — your usage story shows up here",
            "开始用语音输入，这里会记录你的使用轨迹",
        )
    val usageLoadFailed: String
        get() = s("Couldn't load stats", "统计加载失败")

    // ── Usage Stats (Coding) ─────────────────────────────────

    val usageCodingTitle: String
        get() = s("Coding", "编程")
    val usageActiveDaysLabel: String
        get() = s("Active Days", "活跃天数")
    val usageSessionsLabel: String
        get() = s("Sessions", "会话")
    val usageLongestStreakLabel: String
        get() = s("Longest", "最长连续")

    /** Engine-split line, e.g. "Claude Code 14 · Codex 3 · Grok 2" — caller passes per-engine segments. */
    fun usageEngineSplit(parts: List<String>): String = parts.joinToString(" · ")

    /**
     * The model name is inserted unchanged in both languages.
     */
    fun usageFavModel(model: String): String = s("Favorite $model", "最爱 $model")

    // ── Usage Stats — App screen ─────────────────────────────

    /** Hero line: time saved by voice input instead of typing. */
    fun usageSavedHero(time: String): String =
        s("Quanemex saved you $time of typing", "Quanemex 帮你省下 $time 打字时间")
    /** Unit suffix for the spoken-words number ("1,284 字" / "1,284 words"). */
    val usageCharsUnit: String
        get() = s("words", "字")
    val usageAppTitle: String
        get() = s("Usage", "使用")
    val usageCurrentStreakLabel: String
        get() = s("Streak", "连续")
    val usageMonthActiveLabel: String
        get() = s("This Month", "本月活跃")

    /** Usage heatmap cell tap. */
    val usageHeatToday: String
        get() = s("Today", "今天")

    /**
     * Heatmap detail line, e.g. "06-05 · 3 words · 12 turns".
     * Counts are the cell's per-day values.
     */
    fun usageHeatDetail(date: String, voice: Int, coding: Int): String =
        s("$date · $voice words · $coding turns", "$date · 语音 $voice字 · 编程 $coding轮")

    /** Detail line splitting coding turns by engine: "06-05 · CC 12 · Codex 3 turns". */
    fun usageHeatDetailEngines(date: String, cc: Int, codex: Int): String =
        usageHeatDetailSelected(date, listOf("CC" to cc, "Codex" to codex))

    /** Detail line for whichever engines are currently selected, in order. */
    fun usageHeatDetailSelected(date: String, parts: List<Pair<String, Int>>): String {
        // In Chinese each engine segment carries its own 轮 unit. In English the counts stay bare
        // and one "turns" is added at the end, so parts ("CC", 12), ("Codex", 3) with date "06-05"
        // give "06-05 · CC 12 · Codex 3 turns" or "06-05 · CC 12轮 · Codex 3轮". Segments keep the
        // order of the list.
        val segs = parts.joinToString(" · ") { (e, n) ->
            if (isZh()) "$e ${n}轮" else "$e $n"
        }
        // The date always leads, joined with " · ". Only the English form appends a trailing unit.
        return if (isZh()) "$date · $segs" else "$date · $segs turns"
    }

    val usageHeatNoActivity: String
        get() = s("No activity", "无活动")

    // Engine display names (product names, not localized).
    val usageEngineCC: String get() = "Claude Code"
    /**
     * These names return fixed strings and bypass s entirely, so they never vary with language.
     */
    val usageEngineCodex: String get() = "Codex"
    val usageEngineGrok: String get() = "Grok"
    val usageEngineCursor: String get() = "Cursor"

    // Account and data settings subtitles
    val signOutSubtitle: String get() = s("Sign out of your account", "退出当前账户")
    val deleteAccountSubtitle: String get() = s("Permanently delete your account", "永久删除您的账户")
    val clearChatHistorySubtitle: String get() = s("Remove all local messages", "删除所有本地消息")
    val exportDataSubtitle: String get() = s("Download a copy of your data", "下载您的数据副本")
    val developerModeSubtitle: String get() = s("Show debug controls and log", "显示调试控件和日志")

    // ── Onboarding guide ─────────────────────────────────────

    val guideContinue: String get() = s("Continue", "继续")
    val guideGetStarted: String get() = s("Get Started", "开始使用")
    val guideChooseLanguage: String get() = s("Choose Language", "选择语言")

    val guideWelcomeHello: String get() = s("Hello — we're the Quanemex team.", "你好，我们是 Quanemex 团队。")
    val guideWelcomeTitle: String get() = s("Use your own agents from anywhere.", "离开电脑，继续用你的 Agent。")
    val guideWelcomeBody: String get() = s("Computer, phone, and ring stay connected.", "电脑、手机和戒指连在一起。")
    /**
     * Both arguments are the same English text, so the tagline reads in English whichever language
     * is chosen.
     */
    val guideTagline: String get() = s("Tap. Speak. Dispatch.", "Tap. Speak. Dispatch.")

    val guideRemoteTitle: String get() = s("Control your Mac from your phone.", "从手机控制你的电脑。")
    val guideRemoteBody: String get() = s("Find it in the left drawer. Watch first, then click and type.", "入口在左侧抽屉。先看画面，允许后就能键鼠。")
    val guideRemoteDrawerCaption: String get() = s("In the left drawer", "在左侧抽屉里")
    val guideRemoteWatch: String get() = s("Watch the screen live", "实时看画面")
    val guideRemoteWatchDesc: String get() = s("Watch progress away from the desk.", "离开座位也能盯着进度。")
    val guideRemoteInput: String get() = s("Keyboard and mouse", "键鼠接管")
    val guideRemoteInputDesc: String get() = s("Tap, scroll, and type as if you were there.", "点、滑、打字，像坐在电脑前。")
    val guideRemoteAccount: String get() = s("Same account is enough", "同一账号即可")
    val guideRemoteAccountDesc: String get() = s("A Mac already signed in to this account does not need another grant.", "已登录的这台 Mac 不用再单独授权。")
    val guideRemoteJump: String get() = s("Jump to your agent", "跳到自己的 Agent")
    val guideRemoteJumpDesc: String get() = s("Open Claude Code, Codex, Grok, or Cursor from the picture.", "一键打开画面上的 Claude Code、Codex、Grok 或 Cursor。")

    val guidePrivacyTitle: String get() = s("Your agents run on your own computer.", "你的 Agent，跑在你自己的电脑上。")
}
