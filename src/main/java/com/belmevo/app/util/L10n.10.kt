package com.belmevo.app.util

import com.belmevo.app.R
import com.belmevo.app.data.remote.AppVersionGate
import com.belmevo.app.ui.settings.CommunitySharePolicy
import java.util.Locale

/**
 * App-wide bilingual UI strings. Chinese is used when the system locale is
 * Chinese; English otherwise.
 */
object L10n {
    /**
     * Reads the default locale on every call instead of caching it, so a language change made
     * while the app is running shows up at the next string access. Lowercasing the tag lets any
     * "zh" region or script variant match, such as "zh-CN", "zh-TW" or "zh-Hant-HK".
     */
    fun isZh(): Boolean {
        val tag = Locale.getDefault().toLanguageTag().lowercase()
        return tag.startsWith("zh")
    }

    /**
     * Both arguments are built before the choice is made, so any interpolation in the unused
     * language still runs. Every text below is a getter rather than a stored val, which keeps it
     * following the current locale.
     */
    private fun localize(english: String, chinese: String): String =
        if (isZh()) chinese else english

    /**
     * Each voice-history message is a custom getter, so it re-runs localize on every read and is
     * never frozen to the language that was active when the object first loaded.
     */
    val voiceHistSaveFailed: String
        get() = localize(
            "Recording storage needs attention. Check device storage and retry.",
            "录音保存遇到问题，请检查设备空间后重试",
        )
    val voiceHistSyncFailed: String
        get() = localize(
            "History could not sync. Your saved recordings are retained.",
            "历史同步失败，已保存的录音仍然保留",
        )
    val voiceHistStorageFull: String
        get() = localize(
            "Cloud storage is full. Recording remains on this device.",
            "云端空间已满，录音仍保留在本机",
        )
    val voiceHistDeleteFailed: String
        get() = localize(
            "Deletion was not confirmed. Please retry.",
            "删除尚未确认，请重试",
        )
    val voiceHistPlaybackFailed: String
        get() = localize(
            "Audio could not play. Please retry.",
            "音频暂时无法播放，请重试",
        )
    val voiceHistLocalOnly: String
        get() = localize(
            "Re-transcribe on the device that recorded this audio.",
            "请在录音来源设备重新转写",
        )
    val voiceHistNoRecordings: String
        get() = localize("No recordings yet", "暂无录音")
    val voiceHistNoTranscript: String
        get() = localize("(no transcript)", "（无转录）")

    val notificationsDescription: String get() = localize(
        "Control how Quanemex notifies you.",
        "控制 Quanemex 的通知方式。",
    )
    val notificationsPushTitle: String get() = localize("Push Notifications", "推送通知")
    val notificationsPushSubtitle: String get() = localize(
        "Receive notifications on this device",
        "在本设备接收通知",
    )
    val notificationsCategories: String get() = localize(
        "Notification Categories",
        "通知类别",
    )
    val notifCategoryAgentReplies: String get() = localize("Agent Replies", "AI 回复")
    val notifCategoryAgentRepliesSubtitle: String get() = localize(
        "When the AI responds to your voice input",
        "当 AI 回复您的语音输入时",
    )
    val notifCategorySystemAlerts: String get() = localize("System Alerts", "系统提醒")
    val notifCategorySystemAlertsSubtitle: String get() = localize(
        "Connection status and account alerts",
        "连接状态与账户提醒",
    )

    val debugLogClear: String get() = localize("Clear Log", "清除日志")

    /**
     * The English form never changes for the count: 1 gives "1 entries" and 0 gives "0 entries".
     */
    fun debugLogCount(n: Int): String = localize("$n entries", "$n 条日志")

    val debugLogEmpty: String get() = localize("No log entries yet.", "暂无日志。")

    val voiceHistoryEmpty: String get() = localize(
        "No voice recordings yet.",
        "暂无语音记录。",
    )

    val voiceHistoryNoTranscript: String get() = localize(
        "(No transcript)",
        "（无转录文本）",
    )

    /**
     * Only n == 1 drops the "s", so 0 gives "0 recordings" and 1 gives "1 recording". The whole if
     * expression is the right-hand operand of +, so the suffix is always appended. Chinese has no
     * plural form and uses one text for every count.
     */
    fun voiceHistoryCount(n: Int): String = localize(
        "$n recording" + if (n == 1) "" else "s",
        "$n 条语音记录",
    )

    val privacyPolicy: String get() = localize("Privacy Policy", "隐私政策")
    val termsOfService: String get() = localize("Terms of Service", "服务条款")
    val openSourceLicenses: String get() = localize(
        "Open Source Licenses",
        "开源许可证",
    )

    val madeWithLove: String get() = localize(
        "Made with love for voice-first AI",
        "用热爱打造声音优先的 AI",
    )
    val copyright: String get() = localize(
        "© 2024-2025 Quanemex. All rights reserved.",
        "© 2024-2025 Quanemex 版权所有。",
    )

    val accountCloud: String get() = localize("Account", "账户")
    val accountCloudSubtitle: String get() = localize("Not logged in", "未登录")

    val aboutDescription: String get() = localize(
        "Quanemex is an Agent remote-control product that connects your computer, phone, and wearable hardware, so you can use your own agents from anywhere.",
        "Quanemex 是一个连接电脑、手机和随身硬件的 Agent 远程控制产品，让你随时随地使用自己的 Agent。",
    )

    val aboutLinks: String get() = localize("Links", "链接")
    val aboutWebsite: String get() = localize("Website", "官方网站")
    val aboutGithub: String get() = localize("GitHub", "GitHub")
    val aboutDiscord: String get() = localize("Discord Community", "Discord 社区")
    val aboutRateApp: String get() = localize("Rate on Play Store", "在 Play Store 评分")

    val aboutLegal: String get() = localize("Legal", "法律条款")

    val aboutSupport: String get() = localize("Support", "支持")
    val aboutContactUs: String get() = localize("Contact Us", "联系我们")
    val aboutReportIssue: String get() = localize("Report an Issue", "报告问题")

    val aboutOpenSource: String get() = localize("Open Source", "开源")
    val aboutOpenSourceDesc: String get() = localize(
        "The Quanemex Devices SDK is open source for connecting user-built hardware.",
        "Quanemex Devices SDK 开源，供用户自研硬件接入。",
    )

    val aboutUsTitle: String get() = localize("About Us", "About Us")
    val aboutUsName: String get() = localize("Robin", "Robin")
    val aboutUsRole: String get() = localize("Principal contributor", "主要贡献者")
    val aboutUsMission: String get() = localize("Our Mission", "我们的使命")
    val aboutUsMissionBody: String get() = localize(
        "Keep your Agent with you.",
        "让 Agent 在你身边。",
    )
    val aboutUsVision: String get() = localize("Our Vision", "我们的愿景")
    val aboutUsVisionBody: String get() = localize(
        "Free you from the desk. Publish a task and keep work moving away from it. More than recording — it gets things done.",
        "把人从桌面前解放出来。发布任务，不必守着屏幕。不止于记录，更能直接完成。",
    )
    val aboutUsXiaohongshu: String get() = localize("Xiaohongshu", "小红书")
    val aboutUsXiaohongshuSubtitle: String get() = localize("Open profile", "打开主页")
    val aboutUsX: String get() = localize("X", "X")
    val aboutUsXSubtitle: String get() = localize("Open profile", "打开主页")
    val aboutUsCommunity: String get() = localize("Quanemex Community", "Quanemex 用户群")
    val aboutUsCommunitySubtitle: String
        get() = localize(
            "Join on Feishu · Discuss & Share Feedback",
            "加入飞书群聊 · 交流与反馈",
        )
    val aboutUsCommunityOpenFailed: String
        get() = localize(
            "Unable to open the group link. Please try again.",
            "无法打开群聊链接，请稍后重试。",
        )
    val aboutUsPersonalSite: String get() = localize("Personal site", "个人网站")
    val aboutUsPersonalSiteHost: String get() = localize("personal-site.example", "personal-site.example")

    val aboutDeveloperMode: String get() = localize("Developer Mode", "开发者模式")
    val aboutDevPassword: String get() = localize("Password", "密码")
    val aboutUnlock: String get() = localize("Unlock", "解锁")

    val forceUpdateTitle: String get() = localize("Quanemex 3 is here", "Quanemex 3 已发布")
    val forceUpdateBody: String get() = localize(
        "Grok, Cursor, and Remote Control — now on your phone.",
        "Grok、Cursor、远程控制，都接到手机上了。",
    )
    val forceUpdateAlso: String get() = localize(
        "Also Claude Code, Codex, file preview, encryption, and hold-to-talk.",
        "还有 Claude Code、Codex、文件预览、加密、转写。",
    )
    /**
     * One row of the update screen. iconRes is a drawable resource id. Its type allows null, but
     * every entry built here sets it.
     */
    data class ForceUpdateHighlight(
        val iconRes: Int?,
        val title: String,
        val detail: String,
    )

    /**
     * A new list is built on every read. Both language branches keep the same three entries in the
     * same order (Grok, Cursor, remote control), and product titles such as "Grok Build" stay
     * untranslated. The Chinese remote-control title is the only translated one.
     */
    val forceUpdateFeatured: List<ForceUpdateHighlight> get() = if (isZh()) {
        listOf(
            ForceUpdateHighlight(
                iconRes = R.drawable.logo_grok,
                title = "Grok Build",
                detail = "Mac 上跑会话，手机里聊、切、接着写。",
            ),
            ForceUpdateHighlight(
                iconRes = R.drawable.logo_cursor,
                title = "Cursor",
                detail = "远程接管 Mac 上的 Cursor。",
            ),
            ForceUpdateHighlight(
                iconRes = R.drawable.ic_remote_control,
                title = "远程控制",
                detail = "先看画面，Mac 允许后才能键鼠。",
            ),
        )
    } else {
        listOf(
            ForceUpdateHighlight(
                iconRes = R.drawable.logo_grok,
                title = "Grok Build",
                detail = "Mac runs the session. Chat from here.",
            ),
            ForceUpdateHighlight(
                iconRes = R.drawable.logo_cursor,
                title = "Cursor",
                detail = "Drive the Cursor agent on your Mac.",
            ),
            ForceUpdateHighlight(
                iconRes = R.drawable.ic_remote_control,
                title = "Remote Control",
                detail = "Watch first; type after the Mac allows it.",
            ),
        )
    }
    val forceUpdateNow: String get() = localize("Update Now", "立即更新")
    val forceUpdateRecommend: String get() = localize("Update strongly recommended!", "强烈推荐更新！")
    val forceUpdateLater: String get() = localize("Later", "稍后")

    /**
     * The version string is inserted as given after a literal "v", so passing "3.0.1" gives
     * "You're on v3.0.1".
     */
    fun forceUpdateCurrent(version: String): String =
        localize("You're on v$version", "当前版本 v$version")

    /**
     * Used when no prompt text comes from elsewhere. The arguments are positional, so their order
     * must match AppVersionGate.Prompt's constructor. The third argument has one line per featured
     * entry followed by forceUpdateAlso, four lines in all. For example, the second line in
     * English is "Cursor · Drive the Cursor agent on your Mac."
     */
    val forceUpdateFallbackPrompt: AppVersionGate.Prompt
        get() = AppVersionGate.Prompt(
            forceUpdateTitle,
            forceUpdateBody,
            forceUpdateFeatured.map { "${it.title} · ${it.detail}" } + forceUpdateAlso,
            forceUpdateNow,
            forceUpdateRecommend,
        )

    val community: String get() = localize("Community", "社区")
    val communityShare: String get() = localize("Share with Friends", "分享给朋友")
    val communityShareSubtitle: String get() = localize("Send Quanemex to a friend", "把 Quanemex 发给朋友")
    val communityRate: String get() = localize("Rate 5 Stars", "给个五星好评")
    val communityRateSubtitle: String
        get() = localize("Write a review on Google Play", "去 Google Play 写评价")

    /**
     * Only the language flag comes from this object. CommunitySharePolicy builds the wording from
     * the engine names and the session count.
     */
    fun communityShareText(engineNames: List<String>, sessions: Int): String =
        CommunitySharePolicy.text(isZh(), engineNames, sessions)

    val communityShareChooser: String get() = localize("Share Quanemex", "分享 Quanemex")

    val appRatingBadge: String get() = localize("New session created", "新会话已创建")
    val appRatingTitle: String
        get() = localize("Congrats, your new session is live", "恭喜你，已经成功新建会话")
    val appRatingBody: String
        get() = localize(
            "This is your first new session. Whichever mode you switch to, you can keep going from here.",
            "这是你的第一场新会话。以后无论切换到哪个模式，都可以从这里继续。",
        )
    val appRatingPrompt: String
        get() = localize(
            "If you enjoyed this, cheer us on with five stars",
            "如果你喜欢这次体验，给我们一个五星鼓励吧",
        )
    val appRatingSelectedPrompt: String
        get() = localize("Thank you! Would you leave us five stars?", "太感谢了，你愿意给我们五星吗？")
    val appRatingRate: String get() = localize("Give Quanemex five stars", "给 Quanemex 五星鼓励")
    val appRatingGoStore: String get() = localize("Leave five stars on Google Play", "去 Google Play 留下五星")
    val appRatingLater: String get() = localize("Maybe later", "下次再说")
    val appRatingOpenStoreFailed: String
        get() = localize(
            "Couldn't open Google Play. Try again, or rate us later in Settings.",
            "没能打开 Google Play。可以再试一次，或稍后在设置里评分。",
        )

    /**
     * Only exactly 1 takes the singular, so 5 gives "5 stars" and 0 gives "0 stars". The Chinese
     * form is "$value 星" for every value.
     */
    fun appRatingStarLabel(value: Int): String =
        localize(if (value == 1) "1 star" else "$value stars", "$value 星")

    val chatCache: String get() = localize("Chat Cache", "聊天缓存")
    val serverSynced: String get() = localize("Server synced", "已同步到服务器")
    val anonymousData: String get() = localize("Anonymous Usage Data", "匿名使用数据")
    val anonymousDataDesc: String get() = localize(
        "Help improve Quanemex by sharing anonymous usage statistics.",
        "分享匿名使用数据以帮助改善 Quanemex。",
    )
    val securityInfo: String get() = localize("Security", "安全")
    val securityDesc: String get() = localize(
        "All data is encrypted in transit. Voice History keeps recordings until you delete them.",
        "所有数据在传输中加密。语音历史保留至你主动删除。",
    )
    val e2eTitle: String get() = localize("Advanced Privacy (E2E)", "高级隐私（端对端加密）")
    val e2eSubtitle: String get() = localize(
        "Optional end-to-end encryption for Claude Code, Codex, Cursor, and Grok content: chat, terminal control, approvals, media, and encrypted push previews. Voice dictation uses Quanemex cloud speech-to-text.",
        "可选为 Claude Code、Codex、Cursor 与 Grok 内容开启端到端加密：覆盖对话、终端控制、审批、媒体和加密推送预览。语音听写走 Quanemex 云端转写。",
    )
    val e2eBridgeUpgradeTitle: String get() = localize(
        "Upgrade Codex bridge for E2E",
        "升级 Codex 桥接以启用端对端加密",
    )
    val e2eBridgeUpgradeDesc: String get() = localize(
        "Already connected? Re-run the installer once so the bound bridge publishes session keys.",
        "已经连接过？请重新运行一次安装命令，让现有桥接开始发布会话密钥。",
    )
    val e2eBridgeUpgradeDialogDesc: String get() = localize(
        "Run the command for your computer. This upgrades the existing binding in place; it does not create a second device.",
        "请运行与你电脑对应的命令。它会原地升级现有绑定，不会创建第二台设备。",
    )

}
