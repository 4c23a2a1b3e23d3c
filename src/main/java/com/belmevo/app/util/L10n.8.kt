package com.belmevo.app.util

import com.belmevo.app.ui.grok.GrokHistoryUserCopy

/**
 * Localized user-facing strings, in English and Chinese.
 */
object L10n {
    /**
     * Every member is a getter, not a stored val, so the pick between the English and Chinese text
     * is made again on each read rather than once when the object is first touched.
     */
    val cursorPaperLoading: String get() = s("Loading this session…", "正在读取这场会话…")

    /**
     * The getter is split onto its own line only for length. It behaves like the one-line getters
     * around it.
     */
    val cursorSubtitle: String
        get() = s("Plan, build, and review Cursor work on your Mac", "在手机上计划、构建和审查 Mac 上的 Cursor 任务")

    val cursorComposer: String get() = s("Plan, ask, or start building…", "计划、提问或开始构建…")
    val cursorCurrentSession: String get() = s("Current session", "当前会话")
    val cursorNewSession: String get() = s("New session", "新建会话")
    val cursorNewSessionShort: String get() = s("New", "新会话")
    val cursorNewSessionTitle: String get() = s("New Cursor session", "新建 Cursor 会话")
    val cursorNewSessionProject: String get() = s("Project", "项目")
    val cursorModelSectionTitle: String get() = s("Model", "模型")
    val cursorNoProjects: String get() = s("No project folders yet — open a task in Cursor first", "还没有项目文件夹，先在 Cursor 里开一个任务")
    /**
     * The English and Chinese texts are identical for these three labels. They show in English
     * whichever language is chosen.
     */
    val cursorFast: String get() = s("Fast", "Fast")
    val cursorEffort: String get() = s("Effort", "Effort")
    val cursorModel: String get() = s("Model", "Model")
    val cursorSearchModels: String get() = s("Search models", "搜索模型")
    val cursorSelectModel: String get() = s("Select model", "选择模型")
    val cursorCancel: String get() = s("Close", "关闭")
    val effortFaster: String get() = s("Faster", "更快")
    val effortSmarter: String get() = s("Smarter", "更强")
    val cursorNeedsInput: String get() = s("Needs your input", "需要你处理")
    val cursorWorking: String get() = s("Working", "进行中")
    val cursorRecent: String get() = s("Recent", "最近")
    val cursorAwaitingApproval: String get() = s("Awaiting approval", "等待批准")
    val cursorCompleted: String get() = s("Completed", "已完成")
    val cursorReadyForReview: String get() = s("Ready for review", "待审查")
    val cursorPinned: String get() = s("Pinned", "置顶")
    val cursorArchived: String get() = s("Archived", "已归档")
    val cursorPinSession: String get() = s("Pin", "置顶")
    val cursorUnpinSession: String get() = s("Unpin", "取消置顶")
    val cursorArchiveSession: String get() = s("Archive", "归档")
    val cursorUnarchiveSession: String get() = s("Unarchive", "取消归档")
    val cursorSidebarMutateFailed: String get() = s("Couldn't update Cursor on your computer", "没能改到电脑上的 Cursor 侧栏")
    val cursorConfirming: String get() = s("Confirming", "正在确认")
    val cursorLive: String get() = s("Live", "实时")

    val grokBridgeOffline: String get() = s("Bridge offline — connect Grok Build on your Mac", "桥接离线 — 请在 Mac 上连接 Grok Build")

    val grokNewSessionTitle: String get() = s("New Grok session", "新建 Grok 会话")
    val grokNewSession: String get() = s("New session", "新建会话")
    val grokShowAllProjects: String get() = s("Show all projects", "查看全部项目")
    val grokShowFewerProjects: String get() = s("Show fewer projects", "收起项目")
    val grokCurrentProject: String get() = s("Current project", "当前项目")
    val grokSearchProjects: String get() = s("Search projects or paths", "搜索项目或路径")
    val grokClearSearch: String get() = s("Clear search", "清除搜索")
    val grokPinnedProjects: String get() = s("Pinned projects", "置顶项目")
    val grokRecentProjects: String get() = s("Recent projects", "最近项目")
    val grokNoRecentProjects: String get() = s("No Grok projects yet. Browse a folder to get started.", "还没有 Grok 项目，可浏览其他文件夹开始。")
    val grokNoMatchingProjects: String get() = s("No matching projects", "没有匹配的项目")
    val grokBrowseFolders: String get() = s("Browse other folders", "浏览其他文件夹")
    val grokHomeFolder: String get() = s("Home folder", "个人文件夹")
    val grokProjectsRefreshFailed: String get() = s("Couldn\u2019t read projects from existing sessions. Try again.", "暂时无法读取已有会话的项目目录，请重试")
    val grokPinProject: String get() = s("Pin project", "置顶项目")
    val grokUnpinProject: String get() = s("Unpin project", "取消置顶")
    /**
     * The name is placed into both texts exactly as given, with no trimming or quoting. An empty
     * name leaves "New session in " with nothing after it.
     */
    fun grokNewIn(name: String): String = s("New session in $name", "在 $name 新建")
    val grokStartHere: String get() = s("Start session here", "在此新建会话")
    val grokRecent: String get() = s("Recent", "最近")
    val grokFolders: String get() = s("Folders", "文件夹")
    val grokEmptyFolder: String get() = s("No subfolders here", "此文件夹没有子文件夹")
    val grokBridgeOfflineHint: String get() = s("Bridge offline — can't read folders", "桥接离线，无法读取文件夹")
    val grokCannotOpenFolder: String get() = s("Couldn't open that folder — try again", "无法打开该文件夹,请重试")
    val grokCreateFailed: String get() = s("The session wasn't created — try again", "会话还没建起来，请重试")
    val grokModeSectionTitle: String get() = s("Permissions", "权限")
    val grokModeAlwaysApprove: String get() = s("Always-approve", "一律批准")
    val grokModeAlwaysApproveDesc: String get() = s("Runs everything without asking", "全部自动执行，不再询问")
    val grokModeAuto: String get() = s("Auto", "自动")
    val grokModeAutoDesc: String get() = s("Handles routine work automatically", "自动处理常规操作")
    val grokModeAsk: String get() = s("Ask", "每次询问")
    val grokModeAskDesc: String get() = s("Asks before every action", "每次操作都先问你")
    val grokEffortTitle: String get() = s("Effort", "思考力度")
    val grokModelSectionTitle: String get() = s("Model", "模型")
    val newSessionStartHint: String get() = s("Type or hold to talk — sending starts the session", "输入或按住说话，发送即开始会话")

    /**
     * This delegates to newSessionStartHint, so the Grok hint and the shared hint cannot drift
     * apart. Give it its own s(...) call only if they must differ.
     */
    val grokNewSessionStartHint: String get() = newSessionStartHint

    val grokComposer: String get() = s("Message Grok Build", "发给 Grok Build")
    val grokRecentSessions: String get() = s("Recent sessions", "最近会话")
    val grokViewAll: String get() = s("View all", "全部")
    val grokThought: String get() = s("Thinking", "思考过程")
    val grokEmptyTranscript: String get() = s("Ask anything about this project", "问这个项目的任何问题")
    val grokConnecting: String get() = s("Connecting…", "连接中…")
    val grokRetry: String get() = s("Retry", "重试")
    val grokSending: String get() = s("Sending…", "发送中…")
    val grokQueued: String get() = s("Queued", "已排队")
    val grokTapToRetry: String get() = s("Not delivered · tap to retry", "未送达 · 点按重试")
    val grokAttachmentUploadFailed: String get() = s("Attachment upload failed", "附件上传失败")
    val grokAttachmentTooLarge: String get() = s("Attachment too large", "附件过大")
    val grokAttachmentUnsupported: String get() = s("Attachment type not supported", "附件类型不支持")
    val grokAttachmentSignIn: String get() = s("Sign in again to upload", "需要重新登录才能上传")
    val grokAttachmentMissing: String get() = s("Attachment is no longer on this phone", "附件已不在这台手机上")
    val grokComputerOffline: String get() = s("Computer offline", "电脑不在线")
    val grokWaitingForConnection: String get() = s("Network problem · Retrying", "网络问题 · 正在重试")
    val grokPromptImageUnavailable: String get() = s("The computer could not get the image; not sent", "电脑没能取得图片，消息未发送")
    val grokEncryptedKeyUnavailable: String get() = s("An encrypted image couldn't be decrypted; not sent", "加密图片无法解密，消息未发送")
    val grokSendOfflineExpired: String get() = s("Could not connect; not sent", "没能连上网络，消息未发送")
    /**
     * The limit of 8 is written into both texts, not passed in. Any change to the real attachment
     * limit needs a matching edit here in both languages.
     */
    val grokAttachmentLimit: String get() = s("Up to 8 attachments", "最多 8 个附件")
    val grokImageOpenFailed: String get() = s("This image could not be loaded", "这张图片无法加载")
    /**
     * This block takes its wording from GrokHistoryUserCopy and passes isZh() in on each read, so
     * these texts are not held in this file. Changing them here means changing that helper
     * instead.
     */
    val grokReadingSession: String get() = GrokHistoryUserCopy.readingSession(isZh())
    val grokSessionEmpty: String get() = GrokHistoryUserCopy.verifiedEmpty(isZh())
    val grokFirstReadFailed: String get() = GrokHistoryUserCopy.firstReadFailed(isZh())
    val grokSourceMissing: String get() = GrokHistoryUserCopy.sourceMissing(isZh())
    val grokWaitForMac: String get() = GrokHistoryUserCopy.waitForMac(isZh())
    val grokCatchUpFailed: String get() = GrokHistoryUserCopy.catchUpFailed(isZh())
    val grokOlderPageFailed: String get() = GrokHistoryUserCopy.olderPageFailed(isZh())
    val grokImageTemporarilyUnavailable: String get() = GrokHistoryUserCopy.imageUnavailable(isZh())
    val grokSourceImageMissing: String get() = GrokHistoryUserCopy.sourceImageMissing(isZh())
    val grokPreviewUnsupported: String get() = GrokHistoryUserCopy.previewUnsupported(isZh())
    val grokPreviewOpenFailed: String get() = GrokHistoryUserCopy.previewOpenFailed(isZh())
    val grokRecordUnavailable: String get() = GrokHistoryUserCopy.recordUnavailable(isZh())
    val grokRetryImage: String get() = GrokHistoryUserCopy.retryImage(isZh())
    val grokRetryPreview: String get() = GrokHistoryUserCopy.retryPreview(isZh())
    val grokRetryOlder: String get() = GrokHistoryUserCopy.retryOlder(isZh())
    val grokRetrySession: String get() = GrokHistoryUserCopy.retrySession(isZh())
    val sessionListRefreshing: String get() = s("Refreshing", "刷新中")
    val sessionListUpToDate: String get() = s("Up to date", "已是最新")
    val sessionListRefreshFailed: String get() = s("Sync failed, showing last list", "同步失败，显示上次列表")

    /**
     * These two aliases return exactly the same text as grokSessionEmpty and grokFirstReadFailed.
     * An edit to either of those also changes these.
     */
    val grokTranscriptEmpty: String get() = grokSessionEmpty
    val grokTranscriptLoadFailed: String get() = grokFirstReadFailed
    val grokProjectFolder: String get() = s("Project folder", "项目目录")
    val grokStartSession: String get() = s("Start session", "开始会话")
    val grokLocateMessage: String get() = s("Locate this message", "定位到这条消息")
    val grokPreviousQuestionLoading: String get() = s("Finding the previous question…", "正在查找上一条提问…")
    val grokPreviousQuestionFailed: String get() = s("Previous question unavailable. Tap to retry.", "上一条提问暂未加载，点按重试")
    val grokLoadEarlier: String get() = s("load earlier messages", "加载更早消息")
    val grokBridgeOnline: String get() = s("Bridge connected", "桥接已连接")
    val grokRunning: String get() = s("running", "运行中")
    val grokIdle: String get() = s("idle", "空闲")
    val grokCurrentSession: String get() = s("Current session", "当前会话")
    val grokNoSessions: String get() = s("No sessions found", "未发现会话")
    val grokMessages: String get() = s("messages", "条消息")
    val grokStatusAwaitingSync: String get() = s("Awaiting sync", "状态待同步")
    /**
     * The count is inserted as a plain number with no plural handling. The English reads "1
     * closed" and "0 closed" alike, and the Chinese uses the same measure word for any n.
     */
    fun grokShowClosed(n: Int): String = s("Show all · $n closed", "显示全部 · $n 个已关闭")
    val grokHideClosed: String get() = s("Hide closed", "收起已关闭")

    val grokBadgeLive: String get() = s("Live · open on Mac", "实时·已在 Mac 打开")
    val grokTerminalResumeCopied: String get() = s("Copied — run it in your Mac terminal to resume this session", "已复制,去 Mac 终端粘贴运行即可恢复这个会话")
    /**
     * Cursor reuses the Grok text word for word, so editing grokTerminalResumeCopied changes both
     * screens.
     */
    val cursorTerminalResumeCopied: String get() = grokTerminalResumeCopied
    val cursorNotWritten: String get() = s("Not written into Cursor", "未写进 Cursor")
    val cursorResend: String get() = s("Resend", "重新发送")
    val cursorDeleteFailed: String get() = s("Delete", "删除")

    /**
     * These entries make up the help sheet for a resumed Cursor chat. The Q and A suffixes pair
     * each question with its answer text.
     */
    val cursorResumeHostHelpTitle: String get() = s("This chat", "这场对话")
    val cursorResumeHostDotPhone: String get() = s("Phone can continue this chat", "手机可以接着这场")
    val cursorResumeHostDotApp: String get() = s("History from the Cursor app", "来自 Cursor App 的记录")
    val cursorResumeHostPhoneWhereQ: String get() = s("Where is this chat?", "这场对话在哪？")
    val cursorResumeHostPhoneWhereA: String get() = s("A Cursor task Quanemex opened on your computer. You can send from the phone — it continues this same chat.", "Quanemex 在电脑上开的 Cursor 任务。手机可以直接发，会接着这场。")
    val cursorResumeHostPhoneSyncQ: String get() = s("Will it show up in the Cursor app?", "会同步到 Cursor App 吗？")
}
