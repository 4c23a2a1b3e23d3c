package com.belmevo.app.util

/**
 * Every text is given as an English and a Chinese version, in that order, to s. Each property uses
 * get(), so every read calls s again instead of keeping the first result.
 */
object L10n {

    object QuickConsole {
        val title get() = s("Quick Console", "快捷台")
        val close get() = s("Close", "关闭")
        val dragHint get() = s("Tap to open. Drag to move.", "轻点打开，拖动可移动位置")
        val scheduledTasks get() = s("Scheduled Tasks", "定时任务")
        /**
         * These two reuse the ConnectedApps texts, so a change there also changes the text here.
         */
        val appsAndPlugins get() = ConnectedApps.title
        val appsNote get() = ConnectedApps.footer
        val upcoming get() = s("Upcoming", "即将进行")
        val pausedOrDone get() = s("Paused / Done", "已暂停 / 已完成")
        val empty get() = s("No scheduled tasks yet. Say \"remind me in an hour to…\" in the chat to create one.", "还没有定时任务。直接在对话里说「一小时后提醒我…」就能创建。")
        val loading get() = s("Loading scheduled tasks…", "正在加载定时任务…")
        val needsServiceUpdate get() = s("Available after the service is updated", "需要更新服务后才能查看")
        val retry get() = s("Retry", "重试")
        val done get() = s("Done", "完成")
        val instructions get() = s("Instructions", "内容")
        val schedule get() = s("Schedule", "时间")
        val nextRun get() = s("Next run", "下次运行")
        val lastResult get() = s("Last result", "上次结果")
        val notRunYet get() = s("Not run yet", "尚未运行")
        val pause get() = s("Pause", "暂停")
        val resume get() = s("Resume", "恢复")
        val delete get() = s("Delete", "删除")
        val openConversation get() = s("Open conversation", "打开所在对话")
        val deleteConfirmTitle get() = s("Delete this scheduled task?", "删除这个定时任务？")
        val deleteConfirmMessage get() = s("It will not run again. Its conversation stays in history.", "删除后不会再运行，已有的对话记录会保留。")
        val cancel get() = s("Cancel", "取消")
        val taskGone get() = s("This task was deleted", "这个任务已被删除")
        val cardHint get() = s("Opens the scheduled task", "查看定时任务详情")
    }

    object ProblemFeedback {
        val loading get() = s("Loading submission status…", "正在读取提交状态…")
        val another get() = s("Write another report", "写新的反馈")
        val title get() = s("Report a problem", "反馈问题")
        val subtitle get() = s("Tell us what went wrong and help improve Lumora", "告诉我们哪里不顺手，帮助 Lumora 变得更好")
        val question get() = s("What went wrong?", "你遇到了什么问题？")
        val placeholder get() = s("Select a problem type to submit, or add details here (optional).", "选好问题类型即可提交，也可以补充具体情况（选填）。")
        /**
         * The 200 in this text and in limit is literal, so both strings need the same edit if the
         * number changes.
         */
        val rules get() = s("Up to 200 characters · Once per account every 24 hours", "最多 200 字 · 每个账号每 24 小时可提交一次")
        val tagsTitle get() = s("Problem type (optional, select any)", "问题类型（可多选）")
        val modesTitle get() = s("Affected modes (optional, select any)", "涉及的模式（可多选）")
        val privacy get() = s("Your feedback goes directly to the Lumora team with the app version and platform. Chat history is not attached. Please omit passwords and keys.", "反馈将直接发送给 Lumora 团队，并附上 App 版本及平台。不会自动附带聊天记录。请勿填写密码或密钥。")
        val submit get() = s("Submit feedback", "提交反馈")
        val cooldown get() = s("Submission unavailable", "暂不可提交")
        val sending get() = s("Submitting…", "正在提交…")
        val success get() = s("We received your feedback. Thank you.", "我们已收到你的反馈，谢谢。")
        val failure get() = s("Receipt could not be confirmed. Your text is preserved; please retry.", "暂时无法确认是否收到。内容已保留，请重试。")
        val statusFailure get() = s("Could not load submission status. Please retry.", "暂时无法读取提交状态，请重试。")
        val retry get() = s("Retry", "重试")
        /**
         * Ends with ": " and holds no value itself. The same is true of received.
         */
        val nextTime get() = s("You can submit again: ", "下次可提交：")
        val received get() = s("Reference: ", "反馈编号：")
        val limit get() = s("200-character limit reached", "已达 200 字上限")

        /**
         * A new list is built on every read. The first element of each pair is a fixed identifier
         * that never goes through s, so it stays the same whatever s returns. Only the second
         * element goes through s.
         */
        val tags: List<Pair<String, String>> get() = listOf(
            "connection" to s("Unstable connection", "连接不稳定"),
            "send_reply" to s("Sending / replies", "消息发不出 / 没回复"),
            "history" to s("Sessions / history", "会话 / 历史记录异常"),
            "voice" to s("Voice / playback", "语音识别 / 播放异常"),
            "remote_control" to s("Remote control", "远控卡顿 / 操作异常"),
            "device" to s("Ring / PIN connection", "戒指 / PIN 连接异常"),
            "account_quota" to s("Account / usage limits", "账号 / 额度异常"),
            "ui" to s("Interface / display", "界面卡顿 / 显示异常"),
            "other" to s("Other", "其他问题")
        )

        /**
         * Same shape as tags: a fixed identifier paired with a label from s. Several labels are
         * the same text in both versions, but they still go through s.
         */
        val modes: List<Pair<String, String>> get() = listOf(
            "quanemex_ai" to s("Lumora AI", "Lumora AI"),
            "computer" to s("Lumora Computer", "Lumora 电脑端"),
            "claude_code" to s("Claude Code", "Claude Code"),
            "codex" to s("Codex", "Codex"),
            "cursor" to s("Cursor", "Cursor"),
            "grok" to s("Grok", "Grok"),
            "myopenclaw" to s("MyOpenClaw", "MyOpenClaw"),
            "myhermes" to s("MyHermes", "MyHermes")
        )
    }

    object RemoteDictation {
        val holdToTalk get() = s("Hold to talk", "按住说话")
        val holdHint get() = s("Tap where you want to type, hold to speak, release to type it on the computer", "先点要打字的地方，按住说话，松开后文字输入到电脑")
        val listening get() = s("Listening…", "正在听…")
        val recognizing get() = s("Recognizing…", "正在识别…")
        val polishing get() = s("Polishing…", "正在整理…")
        val inserted get() = s("Entered", "已输入")
        val restoreOriginal get() = s("Restore original", "还原原话")
        val restoring get() = s("Restoring…", "正在还原…")
        val restored get() = s("Original restored", "已还原原话")
        val dismiss get() = s("Dismiss", "关闭")
        val openSettings get() = s("Open Settings", "打开设置")

        val microphoneDenied get() = s(
            "Microphone access is off. Allow Lumora to use the microphone in Settings.",
            "麦克风权限已关闭，请在设置中允许 Lumora 使用麦克风"
        )
        val microphoneUnavailable get() = s("Microphone unavailable", "麦克风暂不可用")
        val noSpeech get() = s("No speech detected. Try again.", "没听清，请重试")
        val network get() = s("No network. Nothing was entered.", "网络不可用，未输入")
        val auth get() = s("Session expired. Please sign in again.", "登录已过期，请重新登录")
        val service get() = s("Speech service unavailable. Try again later.", "语音服务暂不可用，请稍后再试")
        val notDelivered get() = s("Disconnected. Text was not entered.", "连接已断开，未输入")
        val restoreFailed get() = s("Couldn't restore. Disconnected.", "未能还原，连接已断开")
        val freeUsedUp get() = s("This month's free dictation time is used up", "本月免费听写时长已用完")
        val upgradeForUnlimited get() = s("Upgrade to Pro for unlimited dictation", "升级 Pro 不限时长")
        val upgrade get() = s("Upgrade", "升级")
        val dailyLimit get() = s("Unusual dictation usage today. It resumes tomorrow.", "今日听写使用异常，明天恢复")
        val usedUp get() = s("Dictation time is used up", "听写时长已用完")

        /**
         * The count is inserted as given. For example, 12 gives "12 min left this month · Upgrade
         * to Pro for unlimited". Zero and negative values are not clamped, so they appear as they
         * are.
         */
        fun quotaFreeLeft(minutes: Int) = s(
            "$minutes min left this month · Upgrade to Pro for unlimited",
            "本月剩余 $minutes 分钟 · 升级 Pro 不限时长"
        )

        val quotaFreeUsedUp get() = s("This month's free time is used up", "本月免费时长已用完")
        val quotaUnlimited get() = s("Pro · Unlimited dictation", "Pro · 听写不限时长")
    }

}
