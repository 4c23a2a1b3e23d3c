package com.belmevo.app.util

object L10n {
    /**
     * Reads AppLocale.isZh() on every access rather than caching it. Every string below is a
     * getter or function, so text follows a locale change without restarting.
     */
    val isZh: Boolean
        get() = AppLocale.isZh()

    // Recurring verbs shared across screens.
    object Common {
        // Responses.save reuses this value, so changing it also changes that button.
        val save: String get() = if (isZh) "保存" else "Save"
        val later: String get() = if (isZh) "以后" else "Later"
        val dismiss: String get() = if (isZh) "不再提示" else "Don't show again"
    }

    // Subtitle: "5 machines · 12 workspaces"
    fun machinesAndWorkspaces(machines: Int, workspaces: Int, zh: Boolean = isZh): String {
        // Chinese units have no plural. English is singular only when the count is exactly 1, so 0
        // gives "machines". For example, (1, 12) gives "1 machine · 12 workspaces", or "1 台设备 · 12
        // 个工作区" in Chinese.
        val unitM = if (zh) "台设备" else if (machines == 1) "machine" else "machines"
        val unitW = if (zh) "个工作区" else if (workspaces == 1) "workspace" else "workspaces"
        return "$machines $unitM · $workspaces $unitW"
    }

    object Diagnostics {
        val copyTitle: String get() = if (isZh) "复制诊断信息" else "Copy diagnostics"
        val copied: String get() = if (isZh) "已复制" else "Copied"
        /**
         * This overload sits beside the copied property. The property takes no count, and this
         * version puts the count into the text.
         */
        fun copied(lineCount: Int): String =
            if (isZh) "已复制 $lineCount 行诊断信息" else "Copied $lineCount lines"
    }

    object Settings {
        /**
         * Same text as langSystem, but it is a separate entry, so each can change on its own.
         */
        val systemDefault: String get() = if (isZh) "跟随系统" else "System default"
        val serverFallback: String get() = if (isZh) "（行为跟随服务器）" else "(behavior follows server)"
        val electric: String get() = if (isZh) "电音" else "Electric"
        val bee: String get() = if (isZh) "小蜜蜂" else "Bee"
        /**
         * The block body picks text the same way as the one-line properties, with Chinese first
         * and English as the fallback.
         */
        val defaultVoice: String get() {
            if (isZh) return "默认"
            return "Default"
        }
        val ganyu: String get() {
            if (isZh) return "甘雨"
            return "Ganyu"
        }
        val lingshuang: String get() {
            if (isZh) return "灵霜"
            return "Lingshuang"
        }

        val storageManagement: String get() = if (isZh) "储存空间管理" else "Storage manager"
        val storageTitle: String get() = if (isZh) "这台电脑的存储占用" else "Storage used on this computer"

        // Default-group notification toggle subtitles
        val notifToggleOnSubtitles: List<String> get() = listOf(
            if (isZh) "Session完成 · 任务失败 · 编号>10 启用" else "Session complete · Task failures · Numbered #10+ are on",
            if (isZh) "Session运行中 · 服务启动 · 启动失败 · 关键日志 启用" else "Session running · Server start · Server failures · Critical logs are on",
        )
        /**
         * Entries line up by index with notifToggleOnSubtitles, so reordering one list means
         * reordering the other. Each access builds a new list.
         */
        val notifToggleOffSubtitles: List<String> get() = listOf(
            if (isZh) "Session完成 · 任务失败 · 编号>10 关闭" else "Session complete · Task failures · Numbered #10+ are off",
            if (isZh) "Session运行中 · 服务启动 · 启动失败 · 关键日志 关闭" else "Session running · Server start · Server failures · Critical logs are off",
        )

        // Notification permission hint
        val notifEnablePrompt: String get() = if (isZh) "开启通知权限以接收提醒" else "Turn on notifications to get alerts"

        // Section labels
        val appearance: String get() = if (isZh) "外观" else "Appearance"
        val locked: String get() = if (isZh) "锁定" else "Lock"
        val localServices: String get() = if (isZh) "本地服务" else "Local Services"
        val clearCacheTitle: String get() = if (isZh) "清除这台电脑的缓存" else "Clear this computer's cache"

        // Language picker labels
        val langSystem: String get() = if (isZh) "跟随系统" else "System default"
        val langEn: String get() = if (isZh) "英文" else "English"
        /**
         * Language names are shown in the current UI language, not in their own language.
         */
        val langZh: String get() = if (isZh) "中文" else "Chinese"
        val langJa: String get() = if (isZh) "日文" else "Japanese"
        val langKo: String get() = if (isZh) "韩文" else "Korean"

        // Voice download banner
        val voiceDownloading: String get() = if (isZh) "正在下载声音资料..." else "Downloading voice data..."
        val voiceDownloadHint: String get() = if (isZh) "语音功能会在下载完成后自动开启" else "Voice features will be enabled automatically after download completes"
    }

    object Responses {
        val title: String get() = if (isZh) "RESPONSES 消息规则" else "RESPONSES message rules"
        val subtitle: String get() = if (isZh) "随时响应外部触发消息，均可在配置后启停" else "On-demand responses to external messages can be configured and turned on or off"

        // List header summary
        val enabledSummary: String get() = if (isZh) "已启用 %d / %d" else "%d of %d enabled"
        /**
         * This is the interpolated twin of enabledSummary, which keeps %d slots for String.format.
         * Both languages put enabled before total, so the argument order is the same. For example,
         * (3, 5) gives "3 of 5 enabled" or "已启用 3 / 5".
         */
        fun enabledSummaryFormat(enabled: Int, total: Int, zh: Boolean = isZh): String =
            if (zh) "已启用 $enabled / $total" else "$enabled of $total enabled"

        val toggleHint: String get() = if (isZh) "点击开关可就地启用或停用；创建、编辑和删除仍由电脑端完成。" else "Toggle a responses to enable or disable it here. Creating, editing, and deleting are handled on your computer."
        fun toggleHintFormat(capabilityName: String, zh: Boolean = isZh): String =
            if (zh) "点击开关可就地启用或停用；创建、编辑和删除仍由电脑端完成。" else "Toggle $capabilityName responses to enable or disable them here. Creating, editing, and deleting are handled on your computer."

        // List-load failure
        val loadFailed: String get() = if (isZh) "加载 Responses失败" else "Failed to load responses"

        // Enable/disable labels (%s → capability name)
        val enableLabel: String get() = if (isZh) "启用 %s" else "Enable %s"
        /**
         * The %s slot takes the capability name through String.format. enableLabelFormat and
         * disableLabelFormat build the same text by interpolation, so a wording change must be
         * made in both places.
         */
        val disableLabel: String get() = if (isZh) "停用 %s" else "Disable %s"
        /**
         * Ends with an opening parenthesis, which is full-width in Chinese, so this text is not a
         * complete message on its own.
         */
        fun requestFailedPrefix(zh: Boolean = isZh): String =
            if (zh) "Responses请求失败（" else "Response failed ("
        fun fallbackError(zh: Boolean = isZh): String =
            if (zh) "无法更新 Responses" else "Unable to update response"
        fun toggleFailed(capabilityName: String, zh: Boolean = isZh): String =
            if (zh) "无法更新 $capabilityName Responses" else "Unable to update $capabilityName responses"
        fun enableLabelFormat(capabilityName: String, zh: Boolean = isZh): String =
            if (zh) "启用 $capabilityName" else "Enable $capabilityName"
        fun disableLabelFormat(capabilityName: String, zh: Boolean = isZh): String =
            if (zh) "停用 $capabilityName" else "Disable $capabilityName"

        // Edit and form validation errors
        val editStartFailed: String get() = if (isZh) "无法打开编辑模板" else "Unable to open the editing template"
        val keyEmpty: String get() = if (isZh) "请填写 Responses Key" else "Enter a response key"
        val keyFormat: String get() = if (isZh) "Key 只能包含字母、数字、连字符和下划线" else "Keys can only contain letters, digits, hyphens, and underscores"
        val keyTaken: String get() = if (isZh) "这个 Key 已被使用" else "This key is already used"
        val nameEmpty: String get() = if (isZh) "请填写名称" else "Enter a name"
        val nameTaken: String get() = if (isZh) "已存在同名响应" else "A response with this name already exists"
        val urlEmpty: String get() = if (isZh) "请填写 Webhook URL" else "Enter the webhook URL"
        val urlFormat: String get() = if (isZh) "Webhook URL 不合法" else "The webhook URL is invalid"
        val methodInvalid: String get() = if (isZh) "HTTP 方法不合法" else "The HTTP method is invalid"
        val timeoutRange: String get() = if (isZh) "超时时间范围是 1–120 秒" else "Timeout must be between 1 and 120 seconds"
        val modeInvalid: String get() = if (isZh) "请求模式不合法" else "The request mode is invalid"
        /**
         * Delegates to Common.save so both buttons always show the same word.
         */
        val save: String get() = L10n.Common.save
        val create: String get() = if (isZh) "创建" else "Create"
    }

    object StorageDetail {
        /**
         * Same text as Settings.storageManagement, but it is a separate literal, not a delegation,
         * so it must be edited separately.
         */
        val title: String get() = if (isZh) "储存空间管理" else "Storage manager"
        val fileCount: String get() = if (isZh) "文件数量" else "Files"
        val size: String get() = if (isZh) "文件大小" else "Size"
        val pathLabel: String get() = if (isZh) "文件路径" else "Path"
    }

    object SecurityAlert {
        val close: String get() = if (isZh) "关闭" else "Close"
        val deviceRemovedTitle: String get() = if (isZh) "已移除设备" else "Device removed"
        val reviewTitle: String get() = if (isZh) "这是你本人吗？" else "Was this you?"
        val enableTwoFactor: String get() = if (isZh) "开启两步验证" else "Turn on two-step verification"
        /**
         * Also returned by title() for "new_device_login", so a wording change here applies to
         * both.
         */
        val newDeviceTitle: String get() =
            if (isZh) "新设备登录了你的 Quanemex 账号" else "A new device signed in to your Quanemex account"

        // Title for an alert of the given kind; unknown kinds get a generic title.
        fun title(kind: String, device: String?): String {
            // A null device becomes a generic noun, so every title below always has a name. The
            // Chinese forms wrap the name in 「」.
            val deviceName = device ?: if (isZh) "一台设备" else "A device"
            // Kinds must match exactly, including case. Anything unrecognised, including an empty
            // string, gets the generic "Account security alert" title instead of failing.
            return when (kind) {
                "access_on" ->
                    if (isZh) "「$deviceName」打开了电脑互通" else "$deviceName turned on Computer Link"
                "mfa_enrolled" ->
                    if (isZh) "你的账号开启了两步验证" else "Two-step verification was turned on"
                "device_removed" ->
                    if (isZh) "「$deviceName」被移出了你的账号" else "$deviceName was removed from your account"
                "access_off" ->
                    if (isZh) "「$deviceName」关闭了电脑互通" else "$deviceName turned off Computer Link"
                "new_device_login" -> newDeviceTitle
                "recovery_codes_regenerated" ->
                    if (isZh) "你的账号生成了新的恢复码" else "New recovery codes were generated"
                "mfa_recovered" ->
                    if (isZh) "有人用恢复码登录了你的账号" else "Someone signed in with a recovery code"
                "kill_switch" ->
                    if (isZh) "所有电脑的电脑互通已被关闭" else "Computer Link was turned off on every computer"
                "mfa_disabled" ->
                    if (isZh) "你的账号关闭了两步验证" else "Two-step verification was turned off"
                else -> if (isZh) "账号安全提醒" else "Account security alert"
            }
        }

        fun platformLabel(platform: String?, deviceClass: String?): String {
            // Platform is checked before deviceClass. For example, ("windows", "computer") gives
            // "Windows PC", (null, "computer") gives "Computer", and (null, null) gives "Device".
            // The iPhone and Mac labels are the same in both languages.
            when (platform) {
                "android" -> return if (isZh) "Android 手机" else "Android phone"
                "ios" -> return "iPhone"
                "macos" -> return "Mac"
                "windows" -> return if (isZh) "Windows 电脑" else "Windows PC"
            }
            if (deviceClass == "computer") {
                return if (isZh) "电脑" else "Computer"
            }
            return if (isZh) "设备" else "Device"
        }

        /**
         * The Chinese form uses 「」 with no spaces, and the English form uses curly quotes. For
         * example, ("Mac", "Work", "10:02") gives Mac “Work” · 10:02 in English.
         */
        fun deviceLine(platform: String, name: String, time: String): String =
            if (isZh) "$platform「$name」· $time" else "$platform “$name” · $time"

        val me: String get() = if (isZh) "是我本人" else "Yes, it was me"
        val notMe: String get() = if (isZh) "不是我" else "Not me"
        val acknowledge: String get() = if (isZh) "知道了" else "OK"

        fun removeTitle(name: String): String =
            if (isZh) "移除「$name」？" else "Remove “$name”?"

        /**
         * The Chinese and English texts are separate literals, so a wording change must be made in
         * both.
         */
        val removeBody: String get() =
            if (isZh) "这会让它退出你的账号，并关掉所有电脑的电脑互通、断开所有连接。之后在任意一台电脑上重新打开即可。"
            else "It will be signed out of your account, and Computer Link will be turned off and disconnected on every computer. Turn it on again on any one computer."
        val removeConfirm: String get() = if (isZh) "移除并关闭" else "Remove and turn off"
        val removedTitle: String get() = if (isZh) "已移除并关闭" else "Removed and turned off"

        /**
         * The name is quoted with 「」 in Chinese and curly quotes in English, matching removeTitle.
         */
        fun removedBody(name: String): String =
            if (isZh) "「$name」已退出你的账号，所有电脑的电脑互通都已关闭。建议马上修改密码。"
            else "“$name” was signed out of your account and Computer Link is off on every computer. Change your password now."

        val changePassword: String get() = if (isZh) "修改密码" else "Change password"
        val done: String get() = if (isZh) "完成" else "Done"
        val cancel: String get() = if (isZh) "取消" else "Cancel"
        val retry: String get() = if (isZh) "重试" else "Retry"
        val removeFailed: String get() = if (isZh) "没能移除这台设备。" else "Couldn't remove that device."
        val stopNotConfirmed: String get() =
            if (isZh) "已移除这台设备，但电脑互通还没有全部确认关闭。"
            else "The device was removed, but not every computer has confirmed Computer Link is off."
        val noAnswer: String get() = if (isZh) "没有收到服务器的回答。请重试。" else "The server didn't answer. Try again."
        val loading: String get() = if (isZh) "正在读取提醒…" else "Loading alert…"
        val loadFailed: String get() = if (isZh) "提醒读取失败。" else "Couldn't load the alert."
        val alreadyHandled: String get() = if (isZh) "这条提醒已经处理过了。" else "This alert was already handled."
    }

    object SessionEnd {
        /**
         * The zh parameter lets a caller fix the language. When it is omitted, isZh is read at
         * call time.
         */
        fun signedOut(zh: Boolean = isZh): String =
            if (zh) "已退出登录。如果刚开启了两步验证，登录时还需输入验证码。"
            else "You've been signed out. If two-step verification was just turned on, you'll also need a code to sign in."
    }

    object ShareToAgent {
        /**
         * The product name stays untranslated in both languages.
         */
        val title: String get() = if (isZh) "发送到 Quanemex" else "Send to Quanemex"
        val placeholder: String get() = if (isZh) "想让它做什么？（可不填）" else "What should it do? (optional)"
        val recentSessions: String get() = if (isZh) "最近会话" else "Recent sessions"
        val newSession: String get() = if (isZh) "新会话" else "New session"
        val addToComposer: String get() = if (isZh) "放进输入框" else "Add to composer"
        val send: String get() = if (isZh) "发送" else "Send"
        val cancel: String get() = if (isZh) "取消" else "Cancel"
        val nothingToSend: String get() = if (isZh) "没有可发送的文件" else "Nothing to send"
        val signInFirst: String get() = if (isZh) "请先打开 Quanemex 登录" else "Open Quanemex and sign in first"
        val openApp: String get() = if (isZh) "打开 Quanemex" else "Open Quanemex"
        val sessionGone: String get() =
            if (isZh) "找不到这个会话了，已放进新会话草稿" else "That session is gone — added to a new session draft"
        val sessionUnavailable: String get() =
            if (isZh) "暂时打不开这个会话，请稍后重新分享" else "Couldn't open that conversation. Please share again"
        val cannotSendNow: String get() =
            if (isZh) "暂时发不出去，已放进输入框" else "Can't send right now — added to the composer"
        /**
         * The limits of 10 files, 100MB in total and 50MB per file exist here only as text.
         * Nothing in this object enforces them.
         */
        val tooMany: String get() = if (isZh) "一次最多 10 个文件" else "Up to 10 files at a time"
        val totalTooLarge: String get() =
            if (isZh) "文件总共超过 100MB，请分开发送" else "Files total over 100MB. Share them separately"
        val loading: String get() = if (isZh) "正在读取文件…" else "Reading files…"
        val readFailed: String get() = if (isZh) "读取文件失败，请重试" else "Couldn't read the files. Please try again"
        val readFailedInApp: String get() =
            if (isZh) "分享的文件读取失败，请重新分享" else "Couldn't read the shared files. Please share again"
        val computerUnreachable: String get() =
            if (isZh) "暂时连不上电脑，请稍后重新分享" else "Can't reach your computer right now. Please share again"
        val done: String get() = if (isZh) "完成" else "Done"

        fun tooLarge(name: String): String =
            if (isZh) "「$name」超过 50MB，暂不支持" else "\"$name\" is over 50MB and can't be shared yet"
    }
}
