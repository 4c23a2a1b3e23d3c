package com.belmevo.app.util

/**
 * App-wide localized strings. Each entry picks the English or Chinese text via [s].
 */
object L10n {

    // ══════════════════════════════════════════════════════════════
    // CODEX — CONNECTED MAC / PENDING TAKEOVER
    // ══════════════════════════════════════════════════════════════

    val codexConnectedMacOffline: String get() = s("Offline", "\u79bb\u7ebf")

    /**
     * Getter, not a stored value, so [s] runs on every read and the text follows the language in
     * effect at that moment rather than the one active when this object was first loaded.
     */
    fun codexConnectedMacLastSeen(whenStr: String): String =
        s("Last seen $whenStr", "\u6700\u8fd1\u6d3b\u8dc3 $whenStr")

    /**
     * Only the letter is prepended in English, so callers pass the bare number: v = "1.4.0" gives
     * "v1.4.0", while passing "v1.4.0" would show "vv1.4.0".
     */
    fun codexConnectedMacVersion(v: String): String =
        s("v$v", "\u7248\u672c $v")

    /**
     * The confirm dialog for this action uses [codexRemoveDeviceConfirmTitle] and
     * [codexRemoveDeviceConfirmMessage]. The message tells the user the installer must be run
     * again to reconnect, so keep it in step with [codexConnectStep1].
     */
    val codexRemoveDevice: String get() = s("Remove this device", "\u79fb\u9664\u6b64\u8bbe\u5907")

    val codexRemoveDeviceConfirmTitle: String get() = s("Remove this Mac?", "\u79fb\u9664\u6b64 Mac\uff1f")

    val codexRemoveDeviceConfirmMessage: String get() = s(
        "This Mac will be disconnected from your account. Re-run the installer to reconnect it.",
        "\u8fd9\u53f0 Mac \u5c06\u65ad\u5f00\u4e0e\u4f60\u8d26\u53f7\u7684\u8fde\u63a5,\u9700\u91cd\u65b0\u8fd0\u884c\u5b89\u88c5\u547d\u4ee4\u624d\u80fd\u518d\u6b21\u8fde\u63a5\u3002",
    )

    val codexPendingTitle: String get() = s("Another Mac wants to connect", "\u53e6\u4e00\u53f0 Mac \u60f3\u8981\u8fde\u63a5")

    /**
     * The name is inserted unescaped inside quotation marks in both variants, so a name that
     * already carries quotes is shown with doubled marks.
     */
    fun codexPendingMessage(name: String): String = s(
        "\u201c${name}\u201d is requesting to take over Codex for this account. Approving replaces the currently connected Mac.",
        "\u300c${name}\u300d\u6b63\u5728\u8bf7\u6c42\u63a5\u7ba1\u6b64\u8d26\u53f7\u7684 Codex\u3002\u6279\u51c6\u540e\u5c06\u53d6\u4ee3\u5f53\u524d\u5df2\u8fde\u63a5\u7684 Mac\u3002",
    )

    val codexPendingApprove: String get() = s("Approve", "\u6279\u51c6")

    val codexPendingReject: String get() = s("Reject", "\u62d2\u7edd")

    // ══════════════════════════════════════════════════════════════
    // CODEX — SETUP / CONNECT
    // ══════════════════════════════════════════════════════════════

    val codexSetupHint: String get() = s(
        "Install the bridge on your Mac:\ncurl -fsSL https://tidewell.example/install-codex | bash",
        "\u5728 Mac \u4e0a\u4e00\u884c\u547d\u4ee4\u5b89\u88c5\u6865\u63a5\uff1a\ncurl -fsSL https://tidewell.example/install-codex | bash",
    )

    val codexConnectTitle: String get() = s("Connect Codex", "\u8fde\u63a5 Codex")

    val codexConnectBlurb: String get() = s(
        "One command on your Mac connects it \u2014 it opens your browser to log in to Tidewell, and that login installs + binds it in the same step (no separate install). It runs the official Codex unchanged; never reads your files or other apps; data flows only between your own devices (Mac\u2194phone) via your account; uninstall anytime. No downside.",
        "\u5728\u4f60 Mac \u4e0a\u8dd1\u4e00\u6761\u547d\u4ee4\u5c31\u8fde\u597d\u4e86\u2014\u2014\u5b83\u4f1a\u81ea\u52a8\u6253\u5f00\u6d4f\u89c8\u5668\u8ba9\u4f60\u767b\u5f55 Tidewell,\u767b\u5f55\u7684\u540c\u65f6\u5c31\u88c5\u597d\u3001\u7ed1\u597d\u4e86(\u4e0d\u7528\u5355\u72ec\u5b89\u88c5)\u3002\u8dd1\u7684\u662f\u5b98\u65b9\u539f\u7248 Codex,\u4e0d\u6539\u4e0d\u7834\u89e3;\u4e0d\u8bfb\u4f60\u7684\u6587\u4ef6\u3001\u4e0d\u78b0\u5176\u5b83\u7a0b\u5e8f;\u5185\u5bb9\u53ea\u5728\u4f60\u7684\u8bbe\u5907\u4e4b\u95f4(Mac\u2194\u624b\u673a)\u7ecf\u4f60\u7684\u8d26\u53f7\u4f20,\u6211\u4eec\u4e0d\u7559\u5b58;\u968f\u65f6\u53ef\u4e00\u952e\u5378\u8f7d,\u5bf9\u4f60\u6ca1\u6709\u4efb\u4f55\u635f\u5931\u3002",
    )

    /**
     * The Mac instruction that pairs with [codexConnectCommandMac]. Keep the platform named here
     * in step with the command shown beneath it.
     */
    val codexConnectStep1: String get() = s(
        "Paste & run this once in your Mac terminal:",
        "\u5728\u4f60\u7684 Mac \u7ec8\u7aef\u7c98\u8d34\u8fd0\u884c\u8fd9\u4e00\u884c:",
    )

    /**
     * The backticks are literal characters in the string. They display as typed unless the text is
     * rendered as markup.
     */
    val codexConnectStep2: String get() = s(
        "It'll open your browser \u2014 just log in to Tidewell and you're connected. Then run `codex` as usual; your sessions appear here, synced live with your terminal.",
        "\u8fd0\u884c\u540e\u6d4f\u89c8\u5668\u4f1a\u5f39\u51fa,\u767b\u5f55\u4f60\u7684 Tidewell \u8d26\u53f7\u5373\u53ef\u2014\u2014\u767b\u5f55\u6210\u529f\u5c31\u8fde\u597d\u4e86\u3002\u4e4b\u540e\u7167\u5e38\u8fd0\u884c codex,\u4f60\u7684\u4f1a\u8bdd\u4f1a\u81ea\u52a8\u51fa\u73b0\u5728\u8fd9\u91cc,\u624b\u673a\u548c\u7ec8\u7aef\u5b9e\u65f6\u540c\u6b65\u3002",
    )

    // Not localized: shell command shown verbatim.
    val codexConnectCommand: String get() = "curl -fsSL https://tidewell.example/install-codex | bash"

    val codexConnectStep1Windows: String get() = s(
        "Paste & run this once in Windows PowerShell:",
        "\u5728 Windows PowerShell \u7c98\u8d34\u8fd0\u884c\u8fd9\u4e00\u884c:",
    )

    /**
     * Not passed through [s]: a shell command must reach the terminal byte-for-byte, so both
     * languages show the same text. It must stay equal to [codexConnectCommand], which shows the
     * same command.
     */
    val codexConnectCommandMac: String get() = "curl -fsSL https://tidewell.example/install-codex | bash"

    /**
     * Verbatim for the same reason as the Mac command. It pairs with [codexConnectStep1Windows],
     * while [codexConnectStep1] describes the Mac terminal.
     */
    val codexConnectCommandWindows: String get() = "irm https://tidewell.example/install-codex.ps1 | iex"

    val codexCopyCommand: String get() = s("Copy command", "\u590d\u5236\u547d\u4ee4")

    val codexCopied: String get() = s("Copied", "\u5df2\u590d\u5236")

    val codexCopyAction: String get() = s("Copy", "\u590d\u5236")

    // ══════════════════════════════════════════════════════════════
    // CODEX — CHAT FENCES / ACTIONS
    // ══════════════════════════════════════════════════════════════

    val codexPlainTextFence: String get() = s("Plain text", "\u7eaf\u6587\u672c")

    val codexExpandFence: String get() = s("Expand", "\u5c55\u5f00")

    val codexDoneFence: String get() = s("Done", "\u5b8c\u6210")

    val codexQuoteAction: String get() = s("Quote", "\u5f15\u7528")

    val chatOrSwitchMode: String get() = s("Or switch modes at the top", "\u6216\u5728\u9876\u90e8\u5207\u6362\u6a21\u5f0f")

    // ══════════════════════════════════════════════════════════════
    // CODEX — FILE PREVIEW
    // ══════════════════════════════════════════════════════════════

    val codexFilePreviewLoading: String get() = s("Loading preview", "\u6b63\u5728\u52a0\u8f7d\u9884\u89c8")

    val codexFilePreviewUpdated: String get() = s("Updated", "\u5df2\u66f4\u65b0")

    /**
     * whenStr is inserted in both variants without formatting, so the caller supplies text already
     * formatted for the current language, e.g. "Cached 5 min ago".
     */
    fun codexFilePreviewCached(whenStr: String): String =
        s("Cached $whenStr", "\u7f13\u5b58\u4e8e $whenStr")

    val codexFilePreviewRefreshFailed: String get() = s("Showing cache; refresh failed", "\u663e\u793a\u7f13\u5b58,\u5237\u65b0\u5931\u8d25")

    val codexFilePreviewError: String get() = s(
        "Unable to open this file preview.",
        "\u65e0\u6cd5\u6253\u5f00\u8fd9\u4e2a\u6587\u4ef6\u9884\u89c8\u3002",
    )

    /**
     * The parentheses are part of the string in both languages, so callers must not add their own
     * around it.
     */
    val codexFilePreviewTruncated: String get() = s("(Content truncated)", "\uff08\u5185\u5bb9\u5df2\u622a\u65ad\uff09")

    val codexFilePreviewTooLarge: String get() = s(
        "This file is too large to inline. Metadata is shown; copy the path instead.",
        "\u6587\u4ef6\u8fc7\u5927,\u5df2\u663e\u793a\u5143\u6570\u636e\u3002\u53ef\u4ee5\u590d\u5236\u8def\u5f84\u3002",
    )

    val codexFilePreviewMissing: String get() = s(
        "The file does not exist or was moved.",
        "\u6587\u4ef6\u4e0d\u5b58\u5728\u6216\u5df2\u88ab\u79fb\u52a8\u3002",
    )

    val codexFilePreviewUnsupported: String get() = s(
        "Inline preview is not available for this format.",
        "\u6b64\u683c\u5f0f\u6682\u4e0d\u652f\u6301\u5185\u8054\u9884\u89c8\u3002",
    )

    val codexFilePreviewImageDecodeFailed: String get() = s(
        "This image could not be decoded. Copy the path or share it.",
        "\u65e0\u6cd5\u89e3\u7801\u8fd9\u5f20\u56fe\u7247\u3002\u53ef\u4ee5\u590d\u5236\u8def\u5f84\u6216\u4f7f\u7528\u5206\u4eab\u3002",
    )

    /**
     * Same English text as [codexCopyAction], but a separate key, so editing one label leaves the
     * other screen unchanged.
     */
    val codexFilePreviewCopy: String get() = s("Copy", "\u590d\u5236")

    val codexFilePreviewClose: String get() = s("Close", "\u5173\u95ed")

    val codexFilePreviewRefresh: String get() = s("Refresh", "\u5237\u65b0")

    fun codexFilePreviewLine(n: Int): String =
        s("Line $n", "\u7b2c $n \u884c")

    val codexFileKindText: String get() = s("Text", "\u6587\u672c")

    val codexFileKindImage: String get() = s("Image", "\u56fe\u7247")

    /**
     * Both arguments are the same because the format name is not translated. The call still goes
     * through [s] so it matches the other file-kind labels.
     */
    val codexFileKindPdf: String get() = s("PDF", "PDF")

    val codexFileKindDirectory: String get() = s("Folder", "\u6587\u4ef6\u5939")

    val codexFileKindBinary: String get() = s("Binary", "\u4e8c\u8fdb\u5236")

    val codexFileKindMissing: String get() = s("Missing", "\u672a\u627e\u5230")

    val codexFileKindFile: String get() = s("File", "\u6587\u4ef6")

    // ══════════════════════════════════════════════════════════════
    // AGENT — FILE PREVIEW
    // ══════════════════════════════════════════════════════════════

    val agentFilePreviewOpenWith: String get() = s("Open in another app", "\u7528\u5176\u5b83\u5e94\u7528\u6253\u5f00")

    val agentFilePreviewNoApp: String get() = s(
        "No app on this device can open this file",
        "\u8bbe\u5907\u4e0a\u6ca1\u6709\u53ef\u6253\u5f00\u6b64\u6587\u4ef6\u7684\u5e94\u7528",
    )

    val agentFilePreviewDocumentExternal: String get() = s(
        "Android has no built-in viewer for this format (Office, iWork, ebooks). Open it in another app on this phone.",
        "Android \u6ca1\u6709\u7cfb\u7edf\u5185\u7f6e\u7684\u6b64\u7c7b\u683c\u5f0f\u9884\u89c8\uff08Office\u3001iWork\u3001\u7535\u5b50\u4e66\u7b49\uff09\uff0c\u53ef\u7528\u624b\u673a\u4e0a\u7684\u5176\u5b83\u5e94\u7528\u6253\u5f00\u3002",
    )

    val agentFilePreviewImageExternal: String get() = s(
        "This Android version can't draw this image format. Open it in another app.",
        "\u8fd9\u53f0 Android \u8bbe\u5907\u65e0\u6cd5\u76f4\u63a5\u7ed8\u5236\u8fd9\u79cd\u56fe\u7247\u683c\u5f0f\uff0c\u53ef\u7528\u5176\u5b83\u5e94\u7528\u6253\u5f00\u3002",
    )

    val agentFilePreviewPdfFailed: String get() = s(
        "This PDF could not be opened. Share it to another app.",
        "\u65e0\u6cd5\u6253\u5f00\u8fd9\u4e2a PDF\u3002\u53ef\u4ee5\u5206\u4eab\u5230\u5176\u4ed6\u5e94\u7528\u3002",
    )

    val agentFilePreviewMediaFailed: String get() = s(
        "This audio or video could not be played.",
        "\u65e0\u6cd5\u64ad\u653e\u8fd9\u4e2a\u97f3\u89c6\u9891\u6587\u4ef6\u3002",
    )

    val agentFilePreviewPlay: String get() = s("Play", "\u64ad\u653e")

    val agentFilePreviewPause: String get() = s("Pause", "\u6682\u505c")

    val agentFilePreviewArchiveEmpty: String get() = s("This archive is empty.", "\u538b\u7f29\u5305\u662f\u7a7a\u7684\u3002")

    val agentFilePreviewArchiveInvalid: String get() = s("This archive could not be read.", "\u65e0\u6cd5\u8bfb\u53d6\u8fd9\u4e2a\u538b\u7f29\u5305\u3002")

    val agentFilePreviewCacheGone: String get() = s(
        "Cached file is unavailable. Tap Refresh at the top right to reload the file.",
        "\u6587\u4ef6\u7f13\u5b58\u5df2\u5931\u6548\uff0c\u70b9\u53f3\u4e0a\u89d2\u5237\u65b0\uff0c\u91cd\u65b0\u52a0\u8f7d\u6587\u4ef6\u3002",
    )

    // ══════════════════════════════════════════════════════════════
    // OPENCLAW PAIRING
    // ══════════════════════════════════════════════════════════════

    val ocgPairTitle: String get() = s("Connect Your OpenClaw", "\u8fde\u63a5\u60a8\u7684 OpenClaw")

    /**
     * This text, [ocgSchemePairDesc] and [ocgPairDialogMessage] all promise a 6-digit code. If the
     * code length changes, update all three.
     */
    val ocgPairSubtitle: String get() = s(
        "This connects your own OpenClaw on your computer. Sign in with the same Tidewell account, or enter a 6-digit pairing code. Your phone connects automatically.",
        "\u8fde\u7684\u662f\u4f60\u81ea\u5df1\u7535\u8111\u4e0a\u7684 OpenClaw\u3002\u7528\u540c\u4e00 Tidewell \u8d26\u53f7\u5728\u7535\u8111\u767b\u5f55\uff0c\u6216\u8f93\u5165 6 \u4f4d\u914d\u5bf9\u7801\u3002\u624b\u673a\u81ea\u52a8\u8fde\u63a5\u3002",
    )

    val ocgPairedSuccess: String get() = s("Connected!", "\u8fde\u63a5\u6210\u529f\uff01")

    val ocgPairedMessage: String get() = s(
        "Your Tidewell is now connected to your OpenClaw instance.",
        "\u60a8\u7684 Tidewell \u5df2\u8fde\u63a5\u5230 OpenClaw \u5b9e\u4f8b\u3002",
    )

    val ocgContinueBtn: String get() = s("Continue", "\u7ee7\u7eed")

    val ocgOwnOpenClawDesc: String get() = s(
        "The official open-source runtime. Self-hosted on your own machine.",
        "\u5b98\u65b9\u5f00\u6e90\u8fd0\u884c\u65f6\uff0c\u81ea\u6258\u7ba1\u5728\u60a8\u81ea\u5df1\u7684\u7535\u8111\u4e0a\u3002",
    )

    val ocgLoginSchemesTitle: String get() = s("How to sign in", "\u767b\u5f55\u65b9\u6848")

    /**
     * Brackets are included in both variants, as with [codexFilePreviewTruncated].
     */
    val ocgRecommended: String get() = s("(Recommended)", "\uff08\u63a8\u8350\uff09")

    val ocgSchemeAccountTitle: String get() = s("Account sign-in", "\u8d26\u53f7\u767b\u5f55")

    val ocgSchemeAccountDesc: String get() = s(
        "Run this command on your computer. A browser page opens so you can authorize the same Tidewell account as this phone \u2014 Google, Apple, or email and password.",
        "\u5728\u7535\u8111\u7ec8\u7aef\u8fd0\u884c\u4e0b\u9762\u7684\u547d\u4ee4\u3002\u4f1a\u5f39\u51fa\u6d4f\u89c8\u5668\u767b\u5f55\u9875\uff0c\u7528\u4e0e\u624b\u673a\u76f8\u540c\u7684 Tidewell \u8d26\u53f7\u6388\u6743\uff1aGoogle\u3001Apple \u6216\u90ae\u7bb1\u5bc6\u7801\u3002",
    )

    /**
     * Command text, not prose, so it bypasses [s] and is identical in every language.
     */
    val ocgLoginCommand: String get() = "openclaw belmevo login"

    /**
     * "Login successful" stays in English in both variants because it is the literal text the
     * terminal prints. The button it mentions is the [ocgConnectMyOpenClaw] label, so rename both
     * together.
     */
    val ocgSchemeAccountAfter: String get() = s(
        "When you see Login successful, come back here and tap Connect My OpenClaw. If the Gateway is already running, do not start another one.",
        "\u770b\u5230 Login successful \u540e\uff0c\u56de\u5230\u8fd9\u91cc\u70b9\u300c\u8fde\u63a5\u6211\u7684 OpenClaw\u300d\u3002Gateway \u5df2\u7ecf\u5728\u8dd1\u5c31\u4e0d\u7528\u518d\u542f\u52a8\u3002",
    )

    val ocgSchemeInstallTitle: String get() = s("Plugin not installed yet?", "\u8fd8\u6ca1\u88c5\u63d2\u4ef6\uff1f")

    val ocgSchemeInstallDesc: String get() = s(
        "Install the Tidewell plugin first, then run the login command.",
        "\u5148\u5b89\u88c5 Tidewell \u63d2\u4ef6\uff0c\u518d\u8fd0\u884c\u767b\u5f55\u547d\u4ee4\u3002",
    )

    /**
     * Shown and copied exactly as written, so it is not routed through [s].
     */
    val ocgInstallCommand: String get() = "openclaw plugins install belmevo --dangerously-force-unsafe-install"

    val ocgSchemePairTitle: String get() = s("Pairing code", "\u914d\u5bf9\u7801")

    val ocgSchemePairDesc: String get() = s(
        "If your computer shows a 6-digit code, enter it below. This is the same connection as account sign-in \u2014 use either one.",
        "\u7535\u8111\u7ec8\u7aef\u5982\u679c\u663e\u793a 6 \u4f4d\u6570\u5b57\uff0c\u70b9\u4e0b\u9762\u6309\u94ae\u8f93\u5165\u3002\u8fd9\u548c\u8d26\u53f7\u767b\u5f55\u662f\u540c\u4e00\u6761\u8fde\u63a5\uff0c\u9009\u4e00\u79cd\u5373\u53ef\u3002",
    )

    /**
     * Same English text as [ocgPairDialogTitle]. The two keys are kept separate so each screen's
     * wording can change without affecting the other.
     */
    val ocgEnterPairingCode: String get() = s("Enter Pairing Code", "\u8f93\u5165\u914d\u5bf9\u7801")

    /**
     * Returned without [s], so this title reads the same in both languages.
     */
    val ocgSchemeMacTitle: String get() = "Tidewell Mac"

    val ocgSchemeMacDesc: String get() = s(
        "Open Tidewell Mac \u2192 Agent Control \u2192 OpenClaw \u2192 Install & Connect. If this Mac is already signed in with the same account, you will not be asked again.",
        "\u6253\u5f00 Tidewell Mac \u2192 Agent Control \u2192 OpenClaw \u2192 \u5b89\u88c5\u5e76\u8fde\u63a5\u3002Mac \u5df2\u767b\u5f55\u540c\u4e00\u8d26\u53f7\u65f6\uff0c\u65e0\u9700\u518d\u8f93\u4e00\u6b21\u3002",
    )

    val ocgConnecting: String get() = s("Connecting...", "\u8fde\u63a5\u4e2d...")

    val ocgConnectMyOpenClaw: String get() = s("Connect My OpenClaw", "\u8fde\u63a5\u6211\u7684 OpenClaw")

    val ocgCloudRelayInfo: String get() = s(
        "Cloud relay is enabled automatically so your Tidewell works even when you're away from home.",
        "\u4e91\u4e2d\u7ee7\u5df2\u81ea\u52a8\u542f\u7528\uff0c\u5373\u4f7f\u4e0d\u5728\u5bb6\u4e5f\u80fd\u4f7f\u7528 Tidewell\u3002",
    )

    val ocgSelfHostedInfo: String get() = s(
        "Your AI runs on your computer. We never see your conversations.",
        "AI \u8fd0\u884c\u5728\u60a8\u7684\u7535\u8111\u4e0a\uff0c\u6211\u4eec\u65e0\u6cd5\u770b\u5230\u60a8\u7684\u5bf9\u8bdd\u5185\u5bb9\u3002",
    )

    val ocgSelfHosted: String get() = s("self-hosted", "\u81ea\u6258\u7ba1")

    val ocgStartPairing: String get() = s("Connect", "\u5f00\u59cb\u8fde\u63a5")

    val ocgPairDialogTitle: String get() = s("Enter Pairing Code", "\u8f93\u5165\u914d\u5bf9\u7801")

    val ocgPairDialogCancel: String get() = s("Cancel", "\u53d6\u6d88")

    val ocgPairDialogPair: String get() = s("Pair", "\u914d\u5bf9")

    val ocgPairDialogMessage: String get() = s(
        "Enter the 6-digit code from your OpenClaw terminal",
        "\u8f93\u5165 OpenClaw \u7ec8\u7aef\u663e\u793a\u7684 6 \u4f4d\u6570\u5b57",
    )

    val ocgNoOpenClawYet: String get() = s("No OpenClaw yet?", "\u6682\u65e0 OpenClaw\uff1f")

    val ocgWorksOutOfBox: String get() = s("Works out of the box", "\u5f00\u7bb1\u5373\u7528")
}
