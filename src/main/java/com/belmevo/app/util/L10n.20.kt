package com.belmevo.app.util

/**
 * Singleton holding only localized text. The two groups below are kept as separate nested objects
 * so that shared labels such as done and retry can differ between Computer Link and Connected
 * Apps.
 */
object L10n {

    /** UI strings for Computer Link. */
    object ComputerLink {

        /**
         * Each string is a custom getter, so isZh() is checked on every read and nothing is
         * cached. A language change is picked up the next time the property is read, but text that
         * is already displayed does not update by itself.
         */
        val title: String get() = if (isZh()) "电脑互通" else "Computer Link"

        /** Shown when the Computer Link settings can't be loaded. */
        val loadFailed: String get() = if (isZh()) "暂时无法读取电脑互通设置。" else "Couldn't load Computer Link right now."
        val retry: String get() = if (isZh()) "重试" else "Retry"

        /** Label for turning Computer Link off. */
        val turnOff: String get() = if (isZh()) "关闭" else "Turn off"

        // Stopping Computer Link on every computer, with a confirmation dialog.
        val stopAll: String get() = if (isZh()) "停止所有电脑互通" else "Stop all Computer Link"
        val stopAllConfirmTitle: String get() = if (isZh()) "停止所有电脑互通？" else "Stop all Computer Link?"
        /**
         * The body must match the action of stopAllConfirm. It says Computer Link turns off on
         * every computer and can be turned back on from any single one, so both language versions
         * need the same change if that behaviour changes.
         */
        val stopAllConfirmBody: String
            get() = if (isZh()) "关掉所有电脑的电脑互通，并立即断开所有连接。以后在任意一台电脑上重新打开即可。"
            else "Turns Computer Link off on every computer and disconnects everything now. Turn it on again on any one computer."
        val stopAllConfirm: String get() = if (isZh()) "全部停止" else "Stop all"

        val noComputers: String get() = if (isZh()) "还没有可以显示的电脑。" else "No computers to show yet."

        /** Activity log of other computers or AI that used your computers. */
        val done: String get() = if (isZh()) "完成" else "Done"
        val activity: String get() = if (isZh()) "操作记录" else "Activity"
        /**
         * The 30-day window is written into the text in both languages. If the activity period
         * changes, both literals need editing.
         */
        val activityEmpty: String
            get() = if (isZh()) "最近 30 天没有其他电脑或 AI 操作过你的电脑"
            else "No other computer or AI has used your computers in the last 30 days"
        val activityFailed: String get() = if (isZh()) "加载失败" else "Couldn't load"
        val activityFooter: String
            get() = if (isZh()) "具体命令和文件只记在被操作的电脑上，可在那台电脑的活动记录里查看。"
            else "The exact commands and files are recorded only on the computer that was used. See that computer's activity log."
    }

    /** Connected Apps (cloud MCP). */
    object ConnectedApps {

        // Permission management.
        val permissionsTitle: String get() = if (isZh()) "应用权限与待确认操作" else "Permissions and pending operations"
        val permissionsUnavailable: String
            get() = if (isZh()) "权限状态或请求暂不可用，请稍后重试。"
            else "Permissions or the request are unavailable. Try again later."
        val approvalAllow: String get() = if (isZh()) "允许" else "Allow"
        val approvalDeny: String get() = if (isZh()) "拒绝" else "Deny"
        val approvalArguments: String get() = if (isZh()) "查看完整参数" else "Show all arguments"

        /**
         * Unlike the if (isZh()) getters above, s takes the English text first and the Chinese
         * text second. Keep that order when adding entries, or the two languages will swap.
         */
        val permissionsLoading: String get() = s("Loading permissions…", "正在读取权限…")

        val managePermissions: String get() = if (isZh()) "管理权限" else "Manage permissions"
        /**
         * permissionAuto, permissionAsk, permissionRead and permissionDisabled are labels for one
         * permission setting. Renaming one should keep the four distinct from each other.
         */
        val permissionAuto: String get() = if (isZh()) "可信读取自动执行" else "Verified read automatically"
        val permissionAsk: String get() = if (isZh()) "逐次确认" else "Ask each time"
        val permissionRead: String get() = if (isZh()) "仅可信读取" else "Verified reads only"
        val permissionDisabled: String get() = if (isZh()) "禁用" else "Disabled"
        val permissionToolsLoading: String get() = s("Loading tool permissions…", "正在读取工具权限…")
        val permissionToolsUnavailable: String get() = s("Could not load tool permissions.", "无法读取工具权限。")
        val noPermissionTools: String get() = s("No tools to manage.", "暂无可管理的工具。")
        val permissionPreviousPage: String get() = s("Previous page", "上一页")
        val permissionNextPage: String get() = s("Next page", "下一页")

        val providerUnavailable: String
            get() = s("Could not connect to the provider or read its tools. Try again later.", "无法连接服务方或读取工具，请稍后重试。")

        val invalidCatalog: String get() = s("The provider returned an invalid tool list.", "服务方返回的工具列表无效。")

        val toolUnavailable: String get() = s("The provider connection configuration is unavailable.", "服务方的连接配置暂不可用。")

        val title: String get() = s("Connected Apps", "连接应用")

        val done: String get() = s("Done", "完成")

        val cancel: String get() = s("Cancel", "取消")

        val retry: String get() = s("Retry", "重试")

        val dismissError: String get() = s("Dismiss error", "关闭错误提示")

        val search: String get() = s("Search all apps", "搜索全部应用")

        val all: String get() = s("All", "全部")

        val more: String get() = s("More", "更多")

        val recommended: String get() = s("Recommended", "为你推荐")

        val yourApps: String get() = s("Your apps", "已连接的应用")

        val add: String get() = s("Add", "添加")

        val manage: String get() = s("Manage", "管理")

        val reconnect: String get() = s("Reconnect", "重新连接")

        val connect: String get() = s("Connect", "连接")

        val disconnect: String get() = s("Disconnect", "断开连接")

        val removeTitle: String get() = s("Disconnect this account?", "断开这个账号？")

        /**
         * The English and Chinese texts use typographic apostrophes and corner brackets. Keep them
         * when editing, because plain quotes would change the displayed text.
         */
        val removeMessage: String
            get() = s("This removes the connection from your Corvana account; Corva on your computer and in the cloud stop using it. Existing conversations and app data are preserved. You can revoke the provider’s authorization in that app.", "将从你的 Corvana 账号移除这个连接，电脑端和云端都会停止使用它。已有对话和应用中的数据会保留。服务方的授权可在对应应用中撤销。")

        val footer: String
            get() = s("Connect once for Corva on your computer and in the cloud", "连接一次，电脑端和云端都能使用")

        val loading: String get() = s("Loading connections…", "正在读取连接…")

        val refreshFailed: String get() = s("Unable to refresh. Showing the last known state.", "暂时无法更新，显示的是上次状态。")

        val failed: String
            get() = s("Could not complete the connection. Retry and check that the service supports remote MCP and the selected sign-in method.", "连接未完成，请重试。检查服务是否支持远程 MCP 和所选登录方式。")

        val unavailable: String get() = s("Available after the service is updated", "需要更新服务后才能查看")

        val signedOut: String get() = s("Sign in to Corvana first.", "请先登录 Corvana。")

        val noResults: String get() = s("No apps found. You can add a custom connection.", "没有找到应用。你也可以添加自定义连接。")

        val noneAdded: String get() = s("No apps added yet.", "还没有添加应用。")

        val browse: String get() = s("Browse apps", "浏览应用")

        val documentation: String get() = s("Documentation", "官方说明")

        val detailLead: String
            get() = s("This connection belongs to your Corvana account and works for Corva on your computer and in the cloud. The app’s authorization page determines access.", "连接属于你的 Corvana 账号，电脑端和云端都能使用。访问范围以应用授权页为准。")

        val accounts: String get() = s("Accounts", "账号")

        val connectAccount: String get() = s("Connect account", "连接账号")

        val custom: String get() = s("Custom MCP", "自定义 MCP")

        val addCustom: String get() = s("Add custom MCP", "添加自定义 MCP")

        val appName: String get() = s("App name", "应用名称")

        val endpoint: String get() = s("Public HTTPS MCP endpoint", "公开 HTTPS MCP 地址")

        val accountLabel: String get() = s("Account label (e.g. Personal, Work)", "账号备注（如个人、工作）")

        val authentication: String get() = s("Authentication", "登录方式")

        val oauth: String get() = s("OAuth sign-in", "OAuth 登录")

        val token: String get() = s("Access token", "访问令牌")

        val noAuth: String get() = s("No authentication", "无需登录")

        val saveToken: String get() = s("Save and connect", "保存并连接")

        val computerOnly: String get() = s("Connect from a computer", "只能在电脑上连接")

        val computerExplanation: String
            get() = s("This app requires sign-in on a computer. Connect it in Connected Apps on your computer; it will then be available on your phone and in the cloud.", "这个应用只接受在电脑本机完成的登录。请在电脑上的「连接应用」里连接，完成后手机和云端也能使用。")

        val authorizing: String get() = s("Complete sign-in in the authorization window", "请在授权窗口中完成登录")

        val cancelAuth: String get() = s("Cancel sign-in", "取消授权")

        val verifying: String get() = s("Verifying…", "正在验证连接与工具…")

        val connecting: String get() = s("Connecting…", "正在连接…")

        val removing: String get() = s("Disconnecting…", "正在断开连接…")

        val available: String get() = s("Available", "可用")

        val needsLogin: String get() = s("Sign-in needed", "需要登录")

        val connectionFailed: String get() = s("Failed", "连接失败")

        val disconnected: String get() = s("Disconnected", "未连接")

        val lastKnown: String get() = s("Last known state", "上次状态")

        val expired: String get() = s("Sign-in expired. Connect again.", "登录已过期，请重新连接。")

        val denied: String get() = s("Authorization was declined. You can connect again.", "未获得授权，可以重新连接。")

        val cancelled: String get() = s("Sign-in was not completed. You can connect again.", "没有完成授权，可以重新连接。")

        val authBusy: String get() = s("Finish or cancel the current sign-in first.", "请先完成或取消当前授权。")

        /**
         * The message lists the endpoint rules shown to the user: HTTPS, public, no credentials,
         * no query parameters. The Chinese version also mentions passwords.
         */
        val invalidURL: String
            get() = s("Enter a public HTTPS endpoint without credentials or query parameters.", "请输入公开服务的 HTTPS 地址，不含账号、查询参数或密码。")

        val tokenRequired: String get() = s("Enter an access token for this service.", "请输入此服务的访问令牌。")

        val viewConnection: String get() = s("View connection", "查看连接")

        val backToConversation: String get() = s("Back to conversation", "回到原对话")

        /**
         * The name is inserted as given, in the same position in both languages.
         */
        fun connected(name: String): String = s("$name connected", "$name 已连接")

        /**
         * count is inserted as a plain number in both languages. The English form is always
         * "tools", whatever the count.
         */
        fun tools(count: Int): String = s("$count tools", "$count 个工具")

        /**
         * The English and Chinese texts put the number at the end, so callers can pass just the
         * count.
         */
        fun connectedCount(count: Int): String = s("Connected $count", "已连接 $count")

        fun seeAll(count: Int): String = s("See all $count", "查看全部 $count")

    }

}
