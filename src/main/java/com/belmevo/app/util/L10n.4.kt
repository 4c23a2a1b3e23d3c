package com.belmevo.app.util

import com.belmevo.app.ui.activity.AgentActivityPresentation

/**
 * Localization helper: each string in English and Chinese.
 */
object L10n {

    // ── AccountManagement (Delete Account) ───────────────────────────

    val deleteAccount: String get() = s("Delete Account", "\u5220\u9664\u8d26\u6237") // 删除账户

    /**
     * Every entry here is a getter rather than a stored value, so s is called again on each read.
     * A caller that copies the result into its own val keeps whichever language was active at that
     * moment. The literal DELETE stays in ASCII inside the Chinese text too, so the word the user
     * is told to type is the same in both languages.
     */
    val deleteAccountConfirm: String get() = s(
        "This permanently deletes your Quanemex account and the data we keep for it (conversations, Voice History, cloud files, devices, settings). This cannot be undone.\n\nDeleting your account does not cancel auto-renewal. If you subscribed through the App Store, turn off auto-renew in Manage Subscription first, or Apple may keep charging your Apple ID. Website subscriptions must be cancelled in the billing portal.\n\nType DELETE to confirm.",
        "\u5220\u9664\u8d26\u6237\u4f1a\u6c38\u4e45\u5220\u9664\u4f60\u7684 Quanemex \u8d26\u53f7\uff0c\u4ee5\u53ca\u6211\u4eec\u4fdd\u5b58\u7684\u5bf9\u8bdd\u3001\u8bed\u97f3 History\u3001\u4e91\u7aef\u6587\u4ef6\u7b49\u6570\u636e\u3002\u6b64\u64cd\u4f5c\u4e0d\u80fd\u64a4\u9500\u3002\n\n\u5220\u9664\u8d26\u6237\u4e0d\u4f1a\u53d6\u6d88\u81ea\u52a8\u7eed\u8ba2\u3002\u5982\u679c\u4f60\u901a\u8fc7 App Store \u8ba2\u9605\uff0c\u8bf7\u5148\u5230\u7cfb\u7edf\u300c\u7ba1\u7406\u8ba2\u9605\u300d\u5173\u95ed\u81ea\u52a8\u7eed\u8ba2\uff0c\u5426\u5219\u5220\u53f7\u540e\u4ecd\u53ef\u80fd\u6263\u8d39\u3002\u7f51\u7ad9\u8ba2\u9605\u8bf7\u5230\u8d26\u5355\u9875\u53d6\u6d88\u3002\n\n\u8f93\u5165 DELETE \u786e\u8ba4\u3002"
    )

    /**
     * This generic Cancel is shared by any screen that reads it, so rewording it changes every
     * such dialog.
     */
    val cancel: String get() = s("Cancel", "\u53d6\u6d88") // 取消

    /**
     * This generic Delete is likewise shared; the skill and agent screens have their own keys.
     */
    val delete: String get() = s("Delete", "\u5220\u9664") // 删除

    /**
     * This tells the user they are still signed in, so it fits only a failure path that leaves the
     * session in place.
     */
    val deleteAccountFailed: String get() = s(
        "Could not delete your account. You are still signed in.",
        "\u5220\u9664\u8d26\u6237\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002\u8d26\u53f7\u4ecd\u5728\u3002"
    )

    // ── Login ────────────────────────────────────────────────────────

    val signIn: String get() = s("Sign In", "\u767b\u5f55") // 登录

    val createAccount: String get() = s("Create Account", "\u521b\u5efa\u8d26\u6237") // 创建账户

    val email: String get() = s("Email", "\u90ae\u7bb1") // 邮箱

    val password: String get() = s("Password", "\u5bc6\u7801") // 密码

    val confirmPassword: String get() = s("Confirm Password", "\u786e\u8ba4\u5bc6\u7801") // 确认密码

    val forgotPassword: String get() = s("Forgot password?", "\u5fd8\u8bb0\u5bc6\u7801\uff1f") // 忘记密码？

    val alreadyHaveAccount: String get() = s("Already have an account? Sign In", "\u5df2\u6709\u8d26\u6237\uff1f\u767b\u5f55") // 已有账户？登录

    val resetPasswordTitle: String get() = s("Reset Password", "\u91cd\u7f6e\u5bc6\u7801") // 重置密码

    val sendResetEmail: String get() = s("Send Reset Email", "\u53d1\u9001\u91cd\u7f6e\u90ae\u4ef6") // 发送重置邮件

    val resetEmailSent: String get() = s("Sent! Check your inbox.", "\u5df2\u53d1\u9001\uff01\u8bf7\u67e5\u770b\u90ae\u7bb1\u3002") // 已发送！请查看邮箱。

    // ── Login (email OTP) ────────────────────────────────────────────

    val loginVerificationCodeTab: String get() = s("Verification Code", "\u9a8c\u8bc1\u7801") // 验证码

    /**
     * This has the same text as password but is a separate key, so the tab label can change
     * without touching the form field label.
     */
    val loginPasswordTab: String get() = s("Password", "\u5bc6\u7801") // 密码

    val loginEnterEmail: String get() = s("Enter email", "\u8f93\u5165\u90ae\u7bb1") // 输入邮箱

    val loginChange: String get() = s("Change", "\u66f4\u6539") // 更改

    /**
     * The English is uppercase for a section label; Chinese has no case, so the two differ only in
     * style.
     */
    val loginVerificationCode: String get() = s("VERIFICATION CODE", "\u9a8c\u8bc1\u7801") // 验证码

    val loginSixDigitCode: String get() = s("6-digit code", "6 \u4f4d\u9a8c\u8bc1\u7801") // 6 位验证码

    val loginVerifySignIn: String get() = s("Verify & Sign In", "\u9a8c\u8bc1\u5e76\u767b\u5f55") // 验证并登录

    val loginResendCode: String get() = s("Resend code", "\u91cd\u65b0\u53d1\u9001\u9a8c\u8bc1\u7801") // 重新发送验证码

    val loginResendCodeIn: String get() = s("Resend code in", "\u91cd\u65b0\u53d1\u9001\u9a8c\u8bc1\u7801") // 重新发送验证码

    val loginSendVerificationCode: String get() = s("Send Verification Code", "\u53d1\u9001\u9a8c\u8bc1\u7801") // 发送验证码

    /**
     * The email is inserted exactly as typed, with no trimming or masking, in both languages.
     */
    fun loginCodeSentTo(email: String): String =
        s("Verification code sent to $email", "\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001\u81f3 $email") // 验证码已发送至 xxx

    // ── OTP verify failure reasons ──

    val loginInvalidCode: String get() = s(
        "The code is incorrect or has expired. Check it, or request a new code.",
        "\u9a8c\u8bc1\u7801\u9519\u8bef\u6216\u5df2\u8fc7\u671f\u3002\u8bf7\u6838\u5bf9\u540e\u91cd\u8bd5\uff0c\u6216\u91cd\u65b0\u53d1\u9001\u9a8c\u8bc1\u7801\u3002"
    )

    /**
     * Each of these OTP failure messages covers a separate reason: a bad or expired code, a bad
     * address, throttling, no network, or the service being down.
     */
    val loginInvalidEmail: String get() = s(
        "This email address can't receive a code. Check it and try again.",
        "\u8fd9\u4e2a\u90ae\u7bb1\u5730\u5740\u65e0\u6cd5\u63a5\u6536\u9a8c\u8bc1\u7801\uff0c\u8bf7\u68c0\u67e5\u540e\u91cd\u8bd5\u3002"
    )

    val loginRateLimited: String get() = s(
        "Too many attempts. Wait a few minutes, then try again.",
        "\u5c1d\u8bd5\u6b21\u6570\u8fc7\u591a\uff0c\u8bf7\u7b49\u51e0\u5206\u949f\u518d\u8bd5\u3002"
    )

    val loginNetworkError: String get() = s(
        "Couldn't reach Quanemex. Check your network connection, then try again.",
        "\u65e0\u6cd5\u8fde\u63a5 Quanemex\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5\u540e\u91cd\u8bd5\u3002"
    )

    val loginServiceUnavailable: String get() = s(
        "Sign-in is temporarily unavailable. Please try again later.",
        "\u767b\u5f55\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"
    )

    // ── Set Password page ───────────────────────────────────────────

    val setPasswordTitle: String get() = s("Set a Password", "\u8bbe\u7f6e\u5bc6\u7801") // 设置密码

    /**
     * This explains the optional step that setPasswordSkip lets the user defer.
     */
    val setPasswordExplain: String get() = s(
        "Create a password for your account so you can sign in with email and password.",
        "\u4e3a\u60a8\u7684\u8d26\u6237\u8bbe\u7f6e\u5bc6\u7801\uff0c\u4ee5\u4fbf\u901a\u8fc7\u90ae\u7bb1\u5bc6\u7801\u65b9\u5f0f\u767b\u5f55\u3002"
    ) // 为您的账户设置密码，以便通过邮箱密码方式登录。

    /**
     * An uppercase label like loginVerificationCode; the Chinese matches the plain password
     * string.
     */
    val setPasswordLabel: String get() = s("PASSWORD", "\u5bc6\u7801") // 密码

    /**
     * The 8-character minimum is stated in this placeholder and again in setPasswordTooShort. Both
     * must agree with each other and with the length actually enforced.
     */
    val setPasswordPlaceholder: String get() = s(
        "At least 8 characters",
        "\u81f3\u5c11 8 \u4f4d\u5b57\u7b26"
    ) // 至少 8 位字符

    val setPasswordTooShort: String get() = s(
        "Password must be at least 8 characters",
        "\u5bc6\u7801\u81f3\u5c11\u9700\u8981 8 \u4f4d\u5b57\u7b26"
    ) // 密码至少需要 8 位字符

    /**
     * An uppercase section label; the placeholder below carries the sentence-case wording.
     */
    val setPasswordConfirmLabel: String get() = s(
        "CONFIRM PASSWORD",
        "\u786e\u8ba4\u5bc6\u7801"
    ) // 确认密码

    val setPasswordConfirmPlaceholder: String get() = s(
        "Re-enter your password",
        "\u518d\u6b21\u8f93\u5165\u5bc6\u7801"
    ) // 再次输入密码

    val setPasswordMismatch: String get() = s(
        "Passwords do not match",
        "\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4"
    ) // 两次输入的密码不一致

    val setPasswordSubmit: String get() = s("Set Password", "\u8bbe\u7f6e\u5bc6\u7801") // 设置密码

    val setPasswordSkip: String get() = s(
        "Skip for now",
        "\u6682\u65f6\u8df3\u8fc7"
    ) // 暂时跳过

    // ── Skills ──────────────────────────────────────────────────────

    val skills: String get() = s("Skills", "\u6280\u80fd") // 技能

    /**
     * A generic placeholder label, shared by any screen that reads it.
     */
    val comingSoon: String get() = s("Coming Soon", "\u5373\u5c06\u63a8\u51fa") // 即将推出

    // Skills tabs
    val skillsTabDevice: String get() = s("Device", "\u8bbe\u5907") // 设备

    val skillsTabCloud: String get() = s("Cloud", "\u4e91\u7aef") // 云端

    // Cloud skills
    val skillsNotAvailableInAIMode: String get() = s(
        "Not available in Quanemex AI mode",
        "Quanemex AI \u6a21\u5f0f\u4e0b\u4e0d\u53ef\u7528"
    ) // Quanemex AI 模式下不可用

    /**
     * Both mode names stay in Latin script in the Chinese text as well.
     */
    val skillsCloudRequiresOpenClaw: String get() = s(
        "Cloud skills require My OpenClaw or My Hermes mode.",
        "\u4e91\u7aef\u6280\u80fd\u9700\u8981 My OpenClaw \u6216 My Hermes \u6a21\u5f0f\u3002"
    ) // 云端技能需要 My OpenClaw 或 My Hermes 模式。

    val skillsConnectingToServer: String get() = s(
        "Connecting to server...",
        "\u8fde\u63a5\u670d\u52a1\u5668\u4e2d..."
    ) // 连接服务器中...

    val skillsCheckConnection: String get() = s(
        "Check your network connection.",
        "\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5\u3002"
    ) // 请检查网络连接。

    val skillsNoSkillsInstalled: String get() = s(
        "No skills installed",
        "\u5c1a\u672a\u5b89\u88c5\u6280\u80fd"
    ) // 尚未安装技能

    val skillsBrowseClawHub: String get() = s(
        "Visit openclaw.ai",
        "\u8bbf\u95ee openclaw.ai"
    ) // 访问 openclaw.ai

    val skillsDiscoverMore: String get() = s(
        "Discover more skills",
        "\u63a2\u7d22\u66f4\u591a\u6280\u80fd"
    ) // 探索更多技能

    // Cloud skill management (management panel)
    val fcSkillInstalledTitle: String get() = s("Installed Skills", "\u5df2\u5b89\u88c5\u6280\u80fd") // 已安装技能

    val fcSkillAdd: String get() = s("Add", "\u6dfb\u52a0") // 添加

    val fcSkillNoneInstalled: String get() = s("No skills installed", "\u6682\u65e0\u5df2\u5b89\u88c5\u6280\u80fd") // 暂无已安装技能

    /**
     * The "+" in both strings refers to the add control by its glyph. Changing that control's
     * symbol makes this hint point at nothing.
     */
    val fcSkillTapToAdd: String get() = s("Tap + to add from GitHub", "\u70b9\u51fb + \u4ece GitHub \u6dfb\u52a0") // 点击 + 从 GitHub 添加

    val fcSkillConfigNeeded: String get() = s("config needed", "\u9700\u914d\u7f6e") // 需配置

    val fcSkillSynced: String get() = s("synced", "\u5df2\u540c\u6b65") // 已同步

    val fcSkillAddTitle: String get() = s("Add Skill", "\u6dfb\u52a0\u6280\u80fd") // 添加技能

    val fcSkillGitHubUrl: String get() = s("GitHub Repository URL", "GitHub \u4ed3\u5e93\u5730\u5740") // GitHub 仓库地址

    val fcSkillInstall: String get() = s("Install", "\u5b89\u88c5") // 安装

    val fcSkillDone: String get() = s("Done", "\u5b8c\u6210") // 完成

    val fcSkillAuthor: String get() = s("Author", "\u4f5c\u8005") // 作者

    val fcSkillVersion: String get() = s("Version", "\u7248\u672c") // 版本

    val fcSkillTools: String get() = s("Tools", "\u5de5\u5177") // 工具

    val fcSkillConfiguration: String get() = s("Configuration", "\u914d\u7f6e") // 配置

    val fcSkillSaveConfig: String get() = s("Save Configuration", "\u4fdd\u5b58\u914d\u7f6e") // 保存配置

    val fcSkillDelete: String get() = s("Delete Skill", "\u5220\u9664\u6280\u80fd") // 删除技能

    val fcSkillDeleteTitle: String get() = s("Delete Skill", "\u5220\u9664\u6280\u80fd") // 删除技能

    /**
     * The name goes between ASCII quotes in English and between 「」 brackets in Chinese. No
     * escaping is applied, so a name that itself contains quotes shows them as they are.
     */
    fun fcSkillDeleteMessage(name: String): String =
        s("Remove \"$name\"? This cannot be undone.", "\u79fb\u9664\u300c$name\u300d\uff1f\u6b64\u64cd\u4f5c\u4e0d\u53ef\u64a4\u9500\u3002") // 移除「xxx」？此操作不可撤销。

    // Skill validation error messages
    val fcSkillErrInvalidGitHub: String get() = s("Invalid GitHub URL. Expected: https://github.com/user/repo", "\u65e0\u6548\u7684 GitHub \u5730\u5740\uff0c\u5e94\u4e3a https://github.com/user/repo") // 无效的 GitHub 地址，应为 ...

    val fcSkillErrNotFound: String get() = s("skill.json not found in the repository", "\u4ed3\u5e93\u4e2d\u672a\u627e\u5230 skill.json") // 仓库中未找到 skill.json

    val fcSkillErrInvalidFormat: String get() = s("Invalid skill format", "\u6280\u80fd\u683c\u5f0f\u65e0\u6548") // 技能格式无效

    /**
     * The 100-character limit appears only as text here. Both languages must name the same number
     * as the check that raises this error.
     */
    val fcSkillErrNameTooLong: String get() = s("Skill name must be 100 characters or fewer", "\u6280\u80fd\u540d\u79f0\u4e0d\u80fd\u8d85\u8fc7 100 \u5b57\u7b26") // 技能名称不能超过 100 字符

    /**
     * msg is inserted verbatim after the prefix in both languages, so an empty msg leaves just the
     * prefix.
     */
    fun fcSkillErrNetwork(msg: String): String = s("Network error: $msg", "\u7f51\u7edc\u9519\u8bef\uff1a$msg") // 网络错误：xxx

    /**
     * The 3-50 range and the allowed character classes are spelled out in both languages. If the
     * id rule changes, update both strings together.
     */
    fun fcSkillErrInvalidId(id: String): String = s("Invalid skill id '$id': must be 3-50 alphanumeric/hyphen characters", "\u6280\u80fd id\u300c$id\u300d\u65e0\u6548\uff1a\u9700\u4e3a 3-50 \u4f4d\u5b57\u6bcd/\u6570\u5b57/\u8fde\u5b57\u7b26") // 技能id「xxx」无效：需为 3-50 位字母/数字/连字符

    /**
     * The example 1.0.0 is the same in both languages; only the surrounding words are translated.
     */
    fun fcSkillErrInvalidVersion(v: String): String = s("Invalid version '$v': must be semver (e.g. 1.0.0)", "\u7248\u672c\u300c$v\u300d\u65e0\u6548\uff1a\u9700\u4e3a semver\uff08\u5982 1.0.0\uff09") // 版本「xxx」无效：需为 semver（如 1.0.0）

    fun fcSkillErrInvalidToolName(name: String): String = s("Invalid tool name '$name': must be alphanumeric/underscores", "\u5de5\u5177\u540d\u300c$name\u300d\u65e0\u6548\uff1a\u53ea\u80fd\u542b\u5b57\u6bcd/\u6570\u5b57/\u4e0b\u5212\u7ebf") // 工具名「xxx」无效：只能含字母/数字/下划线

    /**
     * The url is quoted back as given, so an overlong value lengthens the message unchanged.
     */
    fun fcSkillErrInsecureUrl(url: String): String = s("Insecure URL '$url': must use HTTPS", "\u4e0d\u5b89\u5168\u5730\u5740\u300c$url\u300d\uff1a\u5fc5\u987b\u4f7f\u7528 HTTPS") // 不安全地址「xxx」：必须使用 HTTPS

    fun fcSkillErrDuplicateId(id: String): String = s("A skill with id '$id' is already installed", "id \u4e3a\u300c$id\u300d\u7684\u6280\u80fd\u5df2\u5b89\u88c5") // id 为「xxx」的技能已安装

    /**
     * The argument order is tool name first, then the id of the skill that already owns it.
     * Swapping them yields a message naming the wrong skill.
     */
    fun fcSkillErrDuplicateTool(name: String, skillId: String): String = s("Tool '$name' conflicts with existing skill '$skillId'", "\u5de5\u5177\u300c$name\u300d\u4e0e\u5df2\u6709\u6280\u80fd\u300c$skillId\u300d\u51b2\u7a81") // 工具「xxx」与已有技能「xxx」冲突

    // Tab-specific strings
    val skillsSearchPlaceholder: String get() = s(
        "Search skills...",
        "\u641c\u7d22\u6280\u80fd..."
    ) // 搜索技能...

    val skillsNoSkillsMatch: String get() = s(
        "No skills match your search",
        "\u672a\u627e\u5230\u5339\u914d\u7684\u6280\u80fd"
    ) // 未找到匹配的技能

    val skillsClearSearch: String get() = s(
        "Clear search",
        "\u6e05\u9664\u641c\u7d22"
    ) // 清除搜索

    /**
     * Only n == 1 drops the plural s: 0 gives "0 skills", 1 gives "1 skill", 2 gives "2 skills".
     * The Chinese form has no plural, so n is simply inserted.
     */
    fun skillsShownCount(n: Int): String = s(
        "$n skill${if (n == 1) "" else "s"}",
        "$n \u4e2a\u6280\u80fd"
    ) // N 个技能

    // Status tags
    val skillsTagBundled: String get() = s("bundled", "\u5185\u7f6e") // 内置

    val skillsTagEligible: String get() = s("eligible", "\u53ef\u7528") // 可用

    val skillsTagBlocked: String get() = s("blocked", "\u53d7\u9650") // 受限

    val skillsTagDisabled: String get() = s("disabled", "\u5df2\u7981\u7528") // 已禁用

    /**
     * items is expected already joined into one string; no separator or list formatting happens
     * here.
     */
    fun skillsMissingLabel(items: String): String = s(
        "Missing: $items",
        "\u7f3a\u5c11: $items"
    ) // 缺少: xxx

    // Device tab
    val skillsDevicePlaceholder: String get() = s(
        "Enable phone capabilities for your AI",
        "\u4e3a\u4f60\u7684 AI \u542f\u7528\u624b\u673a\u80fd\u529b"
    ) // 为你的 AI 启用手机能力

    // ── Chat Proactive messages ────────────────────────────────────
    val chatProactive: String get() = s("proactive", "\u4e3b\u52a8\u63a8\u9001") // 主动推送

    /**
     * The wording comes from AgentActivityPresentation, not from s. Only the isZh() flag is
     * supplied here, so edit the text there.
     */
    val activityWorking: String
        get() = AgentActivityPresentation.working(isZh())

    val activityCompleted: String
        get() = s("Completed", "\u5df2\u5b8c\u6210")

    val activityFailed: String
        get() = s("Failed", "\u5931\u8d25")

    val activityUnconfirmed: String
        get() = s("Unconfirmed", "\u7ed3\u679c\u672a\u786e\u8ba4")

    /**
     * The tool name is passed through unchanged. AgentActivityPresentation builds the whole title,
     * language included, from it and the isZh() flag.
     */
    fun activityToolTitle(name: String): String =
        AgentActivityPresentation.toolTitle(name, isZh())

    // ── AI Streaming status ───────────────────────────────────────
    // Label for the streaming indicator shown while the AI is replying.
    // U+2026 = ellipsis (…)
    val chatStreaming: String get() = s("Responding\u2026", "\u6b63\u5728\u56de\u590d\u2026") // 正在回复…

    // Label shown while the AI is thinking. U+2026 = ellipsis (…)
    val deepThinking: String get() = s("Thinking\u2026", "\u601d\u8003\u4e2d\u2026") // 思考中…

    val deepThinkingDone: String get() = s("Thought process", "\u601d\u8003\u8fc7\u7a0b") // 思考过程

    // ── New session boundary label ──
    // Marks where a new conversation starts; the AI does not see the messages above it.
    val chatSessionBoundary: String get() = s("New conversation \u00b7 AI cannot see above", "\u65b0\u5bf9\u8bdd \u00b7 AI \u4e0d\u4f1a\u53c2\u8003\u4ee5\u4e0a\u5185\u5bb9") // 新对话 · AI 不会参考以上内容

    val chatYesterday: String get() = s("Yesterday", "\u6628\u5929") // 昨天

    // ── Read-only session subscribe prompt ──
    val chatReadOnlySubscribePrompt: String get() = s("Subscribe to Quanemex AI Plus to continue", "\u8ba2\u9605 Quanemex AI Plus \u4ee5\u7ee7\u7eed\u5bf9\u8bdd")

    /**
     * The product name Quanemex AI Plus is kept untranslated in both strings, like the prompt
     * above.
     */
    val chatReadOnlySubscribeButton: String get() = s("Subscribe to Quanemex AI Plus", "\u8ba2\u9605 Quanemex AI Plus")

    // ── Chat toolbar + Agent sheet / create / delete ──────────────

    val chatQueue: String get() = s("Queue", "\u961f\u5217") // 队列

    // Chat toolbar
    val chatToolbarModel: String get() = s("Model", "Model")
    /**
     * In these toolbar and agent-sheet entries both arguments are the same English text, so they
     * read identically whichever language is picked.
     */
    val chatToolbarCommands: String get() = s("Commands", "Commands")
    val chatCommandsTitle: String get() = s("Commands", "Commands")
    val chatCommandsSearch: String get() = s("Search commands...", "Search commands...")
    val chatAgentTitle: String get() = s("Agent", "Agent")
    val chatAgentNewTitle: String get() = s("New Agent", "New Agent")
    val chatAgentNewSubtitle: String get() = s("Create a custom AI persona", "Create a custom AI persona")
    /**
     * These are separate from the shared delete and cancel entries above, so the agent sheet can
     * be reworded on its own.
     */
    val chatAgentDelete: String get() = s("Delete", "Delete")
    val chatAgentDeleteConfirmTitle: String get() = s("Delete Agent?", "Delete Agent?")
    val chatAgentDeleteCancel: String get() = s("Cancel", "Cancel")


    // ── New Agent creation page ──────────────────────────────────────

    val agentCreateTitle: String get() = s("New Agent", "\u65b0\u5efa\u667a\u80fd\u4f53") // 新建智能体

    val agentCreateName: String get() = s("Name", "\u540d\u79f0") // 名称

    val agentCreateNamePlaceholder: String get() = s("e.g. English Teacher, Work Assistant...", "\u4f8b\u5982\uff1a\u82f1\u8bed\u8001\u5e08\u3001\u5de5\u4f5c\u52a9\u624b...") // 例如：英语老师、工作助手...

    val agentCreateQuickTemplates: String get() = s("Quick Templates", "\u5feb\u901f\u6a21\u677f") // 快速模板

    /**
     * SOUL is kept untranslated in both languages, inside parentheses after the localized word.
     */
    val agentCreatePersonality: String get() = s("Personality (SOUL)", "\u4eba\u8bbe (SOUL)") // 人设 (SOUL)

    val agentCreateOptional: String get() = s("Optional", "\u53ef\u9009") // 可选

}
