package com.belmevo.app.util

// This file shows part of the L10n class: a group of localized UI strings for Codex sessions,
// Claude Code transcripts and message delivery states. Each property picks its English or
// Chinese text through a helper declared elsewhere in the class.
// Used here, declared in other parts:
//   private fun localize(en: String, zh: String): String
object L10n {
    // region Codex
    val codexObserveRefresh: String get() = localize("Check status", "重新查看状态")
    /**
     * Every property here is a getter with no backing field, so localize runs on each read and a
     * language change shows on the next access. A caller that stores the returned string keeps the
     * old language.
     */
    val codexStopCurrentTurnAgain: String get() = localize("Stop current turn again", "再次停止当前回合")
    val codexStopCurrentTurn: String get() = localize("Stop current turn", "停止当前回合")
    val codexObservingReconnect: String get() = localize("Reconnecting to Codex…", "正在重新连接 Codex…")
    val codexObservingUnavailable: String get() = localize("Codex observation unavailable", "暂时无法查看 Codex 状态")
    val codexFinished: String get() = localize("Finished", "已结束")
    val codexSubagent: String get() = localize("Subagent", "子代理")
    val codexSubagentStarted: String get() = localize("Started", "已启动")
    val codexSubagentInteracted: String get() = localize("Interacted", "已交互")
    val codexSubagentEarlier: String get() = localize("Load earlier messages", "加载更早的记录")
    val codexSubagentLoading: String get() = localize("Loading…", "正在加载…")
    /**
     * The codexSubagent status texts are short labels. Keep them short in both languages.
     */
    val codexSubagentIdle: String get() = localize("Idle", "空闲")
    val codexSubagentFailed: String get() = localize("Failed", "执行失败")
    val codexSubagentUnknown: String get() = localize("Current status unavailable", "当前状态未知")
    val codexSubagentOffline: String get() = localize("Computer offline. Reconnect and check status.", "电脑离线，重新连接后查看状态。")
    val codexSubagentMissing: String get() = localize("Subagent transcript unavailable", "子代理记录不可用")
    val codexSubagentUnavailable: String get() = localize("Unable to read subagent. Check the computer connection and retry.", "暂时无法读取子代理，请检查电脑连接后重试。")
    val codexSubagentEmpty: String get() = localize("No subagent transcript yet", "子代理暂时还没有记录")
    val codexWorking: String get() = localize("Working…", "正在处理...")
    val codexSyncing: String get() = localize("Syncing…", "同步中...")
    val codexThinkingLabel: String get() = localize("Thinking", "思考")
    val codexResultTag: String get() = localize("Result", "结果")
    val codexCancel: String get() = localize("Cancel", "取消")
    val codexSubmit: String get() = localize("Submit", "提交")
    val codexPickProject: String get() = localize("Pick a project", "选择项目目录")
    val codexRecentSessions: String get() = localize("Recent sessions", "最近会话")
    val codexViewAll: String get() = localize("View all", "全部")
    val codexNoOpenSession: String get() = localize("No session selected", "未选择会话")
    val codexPickSessionHint: String get() = localize("Pick a session above to load it here", "在上方选择一个会话即可载入")
    val codexSwitchSessionTitle: String get() = localize("Switch session", "切换会话")
    val codexRecent: String get() = localize("Recent", "最近")
    val codexFolders: String get() = localize("Folders", "文件夹")
    val codexShowMore: String get() = localize("Show more", "显示更多")
    val codexStartHere: String get() = localize("Start session here", "在此新建会话")
    val codexEmptyFolder: String get() = localize("No subfolders here", "此文件夹没有子文件夹")
    val codexBridgeOfflineHint: String get() = localize("Bridge offline — can't read folders", "管家离线,无法读取文件夹")
    /**
     * Like codexDeliveryUnconfirmedBody, this tells the user nothing was resent. Texts in this
     * delivery group never suggest an automatic resend.
     */
    val codexContinueUnconfirmed: String get() = localize(
        "Continue is not yet confirmed and was not resent. You can still type a new message.",
        "继续请求尚未确认，未重复发送；你仍可输入新消息。",
    )
    val codexNotDelivered: String get() = localize("Message not delivered — try again", "消息未送达,请重试")
    val codexAccountExecutionUnavailable: String get() = localize(
        "This message was not executed. Your text has been kept. Open the target task in official Codex on this computer, then select that task in Quanemex to send.",
        "本次消息未执行，原文已保留。请在这台电脑的官方 Codex 中打开目标任务，再在 Quanemex 选择该任务发送。",
    )
    val codexAuthExpiredNotice: String get() = localize(
        "Codex sign-in expired. Sign in again in Codex on your computer, then resend this message.",
        "Codex 账号登录已失效。请在电脑上的 Codex 中重新登录，再重发此消息。",
    )
    /**
     * Despite the Queued name, the text says the message was not sent. Keep it matched with
     * codexCloudQueuedCaption and codexDeliveryAccessibilityQueued, which both say it can be
     * retried.
     */
    val codexCloudQueued: String get() = localize("Computer is off — this message was not sent", "电脑没开，这句话没发出去")
    val codexCloudQueuedCaption: String get() = localize("Not sent · tap to retry", "没发出去 · 可以再试")
    val codexDeliveryConfirming: String get() = localize("Confirming delivery…", "正在确认送达…")
    val codexDeliveryUnconfirmedTitle: String get() = localize("Delivery unconfirmed", "送达待确认")
    val codexDeliveryUnconfirmedBody: String get() = localize(
        "It may already be running. To avoid duplicate work, it was not sent again.",
        "它可能已经开始执行。为避免重复执行，暂未自动重发。",
    )
    /**
     * This is the end of the unconfirmed state. Unlike codexDeliveryUnconfirmedBody, which only
     * says there was no automatic resend, this says the message will not be sent again at all.
     */
    val codexDeliveryUnconfirmedExpired: String get() = localize(
        "The confirmation window has ended. This message will not be sent again.",
        "核对窗口已结束，这条消息不会再次发送。",
    )
    val codexDeliveryCheckAgain: String get() = localize("Check again", "重新核对")
    val codexDeliveryChecking: String get() = localize("Checking…", "正在核对…")
    val codexDeliveryDetails: String get() = localize("Details", "详情")
    val codexDeliveryHideDetails: String get() = localize("Hide details", "收起详情")
    /**
     * This text promises that Check again only looks up the original delivery record and never
     * sends the message again. The action behind codexDeliveryCheckAgain must keep that promise.
     * codexDeliveryUnconfirmedBody and codexDeliveryAccessibilityUnconfirmed make the same
     * promise.
     */
    val codexDeliveryDetailsBody: String get() = localize(
        "Check again only queries the original delivery record. It never sends the message again.",
        "重新核对只查询原送达记录，绝不会再次发送这条消息。",
    )
    val codexDeliveryFailedRetryable: String get() = localize("Not delivered", "未送达")
    val codexDeliveryRetry: String get() = localize("Retry", "重试")
    val codexDeliveryDelete: String get() = localize("Delete", "删除")
    val codexDeliveryWaitingForConnection: String get() = localize("Network problem · Retrying", "网络问题 · 正在重试")
    val codexUnsentCreating: String get() = localize("Creating", "正在创建")
    val codexUnsentWaitingToSend: String get() = localize("Network problem · Not sent yet", "网络问题 · 待发送")
    val codexDeliveryComputerOffline: String get() = localize("Computer offline", "电脑不在线")
    val codexAccountChanged: String get() = localize(
        "Codex account changed while preparing this message. Your text was kept. Retry to continue this task with the currently selected account.",
        "准备发送时 Codex 账号发生了切换，原文已保留。请重试，用当前所选账号继续这场任务。",
    )
    val codexAccountUnverified: String get() = localize(
        "The current Codex login could not be verified. Check the login in the official app on this computer, then retry this message.",
        "暂时无法核实当前 Codex 登录。请检查这台电脑的官方 App 登录状态，再重试这条消息。",
    )
    /**
     * This text tells the user to sign in on the computer and promises no resend. It differs from
     * codexAuthExpiredNotice, which asks the user to resend the message.
     */
    val codexLoginRequired: String get() = localize(
        "Sign in again in the official Codex app. Quanemex will follow without resending.",
        "请在电脑的官方 Codex 中重新登录。Quanemex 会自动跟随，不会自动重发。",
    )
    val codexAccountSyncing: String get() = localize(
        "Codex login is synchronizing. Your message was kept.",
        "正在同步 Codex 登录，原文已保留。",
    )
    val codexQueueAccountPaused: String get() = localize("Paused · login changed", "已暂停 · 登录状态变化")
    val codexDeliverySessionNotFound: String get() = localize(
        "This conversation isn't on the computer",
        "电脑上没有这个会话",
    )
    val codexDeliveryWaitingExpired: String get() = localize(
        "Waited too long for a connection; this message was not sent",
        "等待连接太久，这条消息没有发出",
    )
    /**
     * The 5 MB figure is written into both texts by hand. If the image size limit changes, both
     * languages need the new number.
     */
    val codexDeliveryMediaTooLarge: String get() = localize(
        "The image is over 5 MB, so the computer could not hand it to Codex",
        "图片超过 5 MB，电脑无法交给 Codex",
    )
    val codexDeliveryMediaNotAccepted: String get() = localize(
        "This Codex Desktop version did not accept the image. Update Codex, then retry",
        "这个版本的 Codex 桌面没有接收图片，更新 Codex 后重试",
    )
    /**
     * The Accessibility strings are full-sentence versions of short visible labels. Confirming
     * pairs with codexDeliveryConfirming, Queued with codexCloudQueued, Unconfirmed with
     * codexDeliveryUnconfirmedTitle, and Failed with codexDeliveryFailedRetryable. Change each
     * pair together so the spoken and shown states agree.
     */
    val codexDeliveryAccessibilityConfirming: String get() = localize(
        "Handing off to Codex",
        "正在交给 Codex",
    )
    val codexDeliveryAccessibilityQueued: String get() = localize(
        "This message was not sent and can be retried",
        "这句话没发出去，可以再试",
    )
    val codexDeliveryAccessibilityUnconfirmed: String get() = localize(
        "Message delivery is unconfirmed and will not be resent automatically",
        "消息送达待确认，不会自动重发",
    )
    val codexDeliveryAccessibilityFailed: String get() = localize(
        "This message was not delivered and can be retried",
        "这条消息未送达，可以重试",
    )
    val sessionIdInvalid: String get() = localize(
        "This session doesn't exist on the currently connected computer — it may live on another computer, or its id is stale. Switch the bound computer in settings, or just start a new session.",
        "该会话在当前连接的电脑上不存在——可能在你的另一台电脑上,或 ID 已失效。可在设置里切换绑定的电脑,或直接新建会话。",
    )
    val ccBridgeWentOffline: String get() = localize(
        "Mac bridge went offline — the task may still be running on your Mac; it'll sync when the bridge reconnects",
        "Mac 桥接已离线,任务可能仍在 Mac 上运行;恢复连接后会自动同步",
    )
    /**
     * This has the same text as ccBridgeWentOffline, but it is a separate property. The Codex
     * wording can change without touching the Claude Code one.
     */
    val codexBridgeWentOffline: String get() = localize(
        "Mac bridge went offline — the task may still be running on your Mac; it'll sync when the bridge reconnects",
        "Mac 桥接已离线,任务可能仍在 Mac 上运行;恢复连接后会自动同步",
    )
    val codexTurnInterrupted: String get() = localize(
        "Turn was interrupted on your Mac, or is awaiting terminal input",
        "会话已在 Mac 上被中断,或正在等待终端输入",
    )
    val transcriptLoadFailed: String get() = localize(
        "This computer's Claude Code cannot serve history right now. Tap refresh status, or repair it on the computer.",
        "这台电脑的 Claude Code 现在接不了记录。点刷新状态，或到电脑上修复。",
    )
    // ── Claude Code transcript read state ──
    val ccTranscriptLoadingOlder: String get() = localize("Loading earlier messages…", "正在加载更早的对话…")
    val ccTranscriptOlderHint: String get() = localize("Swipe up to load earlier messages", "上滑加载更早消息")
    val ccTranscriptOlderFailed: String get() = localize(
        "Could not load earlier messages. This still shows when the bridge is offline — tap to retry.",
        "更早的对话暂时加载不了。桥接离线时也会停在这里，点按重试。",
    )
    /**
     * The four ccTranscriptRead texts split a failed read by cause: computer offline, phone
     * offline, no response, and conversation not found. Each one offers tap to retry.
     */
    val ccTranscriptReadComputerOffline: String get() = localize(
        "Your computer is offline, so this conversation can't be read yet. It will load when it reconnects — tap to retry.",
        "电脑离线，暂时读不到这场会话。恢复连接后会自动加载，也可点按重试。",
    )
    val ccTranscriptReadPhoneOffline: String get() = localize(
        "Your phone is offline. History will load when the network returns — tap to retry.",
        "手机网络不可用，恢复后会自动加载，也可点按重试。",
    )
    val ccTranscriptReadNotResponding: String get() = localize(
        "Your computer isn't responding yet. Retrying automatically — tap to retry now.",
        "电脑暂时没有响应，正在自动重试，也可点按重试。",
    )
    val ccTranscriptReadNotFound: String get() = localize(
        "Your computer can't find this conversation. Tap to retry.",
        "电脑上找不到这场会话，点按重试。",
    )
    /**
     * Unlike ccTranscriptReadNotFound, this one offers no retry. It says the computer's record is
     * gone and the phone's saved copy is what is shown.
     */
    val ccTranscriptSourceMissing: String get() = localize(
        "This conversation's record can no longer be found on your computer. Showing what's saved on this phone.",
        "电脑上已找不到这场会话的记录，当前显示的是手机保存的内容。",
    )
    val codexTranscriptEmpty: String get() = localize(
        "No Codex transcript is available on your Mac for this session. It may not be written yet, or the bridge cannot find it.",
        "Mac 上没有这段 Codex 记录。它可能还没写入，或桥接找不到该记录。",
    )
    // endregion
}
