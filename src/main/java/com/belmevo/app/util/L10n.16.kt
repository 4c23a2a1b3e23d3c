package com.belmevo.app.util

/**
 * UI strings, each given in English and Chinese.
 */
class L10n {

    /**
     * Every string here is a get() property, so s is called again on each read and nothing is
     * stored in this class. The first argument is always the English text and the second the
     * Chinese text.
     */
    val codexTranscriptNotResponding: String
        get() = s(
            "Your Mac hasn\u2019t responded yet. Retrying automatically; you can also tap refresh above.",
            "Mac \u6682\u672a\u54cd\u5e94\uff0c\u6b63\u5728\u81ea\u52a8\u91cd\u8bd5\u3002\u4e5f\u53ef\u70b9\u53f3\u4e0a\u89d2\u5237\u65b0\u3002",
        )

    val codexTranscriptMacOffline: String
        get() = s(
            "Your Mac is offline. Codex history will load when it reconnects.",
            "Mac \u79bb\u7ebf\uff0c\u8fde\u4e0a\u540e\u4f1a\u81ea\u52a8\u52a0\u8f7d Codex \u8bb0\u5f55\u3002",
        )

    val codexTranscriptPhoneOffline: String
        get() = s(
            "Your phone is offline. History will load when the network returns.",
            "\u624b\u673a\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u6062\u590d\u540e\u4f1a\u81ea\u52a8\u52a0\u8f7d\u3002",
        )

    val codexTranscriptUnreadable: String
        get() = s(
            "Your Mac couldn\u2019t read this Codex conversation. Retrying automatically; you can also tap refresh above.",
            "Mac \u8bfb\u53d6\u8fd9\u4e2a Codex \u4f1a\u8bdd\u5931\u8d25\uff0c\u6b63\u5728\u81ea\u52a8\u91cd\u8bd5\u3002\u4e5f\u53ef\u70b9\u53f3\u4e0a\u89d2\u5237\u65b0\u3002",
        )

    val codexTranscriptLoadingOlder: String
        get() = s("Loading earlier messages\u2026", "\u6b63\u5728\u52a0\u8f7d\u66f4\u65e9\u7684\u5bf9\u8bdd\u2026")

    val codexTranscriptOlderHint: String
        get() = s("Swipe up to load earlier messages", "\u4e0a\u6ed1\u52a0\u8f7d\u66f4\u65e9\u6d88\u606f")

    val codexPreviousQuestionLoading: String
        get() = s("Finding the previous question\u2026", "\u6b63\u5728\u67e5\u627e\u4e0a\u4e00\u6761\u63d0\u95ee\u2026")

    val codexPreviousQuestionFailed: String
        get() = s(
            "Previous question unavailable. Tap to retry.",
            "\u4e0a\u4e00\u6761\u63d0\u95ee\u6682\u672a\u52a0\u8f7d\uff0c\u70b9\u6309\u91cd\u8bd5",
        )

    val codexTranscriptSourceMissing: String
        get() = s(
            "This Codex conversation can no longer be found on your Mac. Showing what\u2019s saved on this phone.",
            "Mac \u4e0a\u5df2\u627e\u4e0d\u5230\u8fd9\u573a Codex \u4f1a\u8bdd\uff0c\u6b63\u5728\u663e\u793a\u624b\u673a\u4e0a\u4fdd\u5b58\u7684\u5185\u5bb9\u3002",
        )

    val codexTranscriptOlderFailed: String
        get() = s(
            "Could not load earlier messages. Tap to retry.",
            "\u66f4\u65e9\u7684\u5185\u5bb9\u6682\u65f6\u672a\u80fd\u52a0\u8f7d\uff0c\u70b9\u6309\u91cd\u8bd5\u3002",
        )

    val codexE2eRegistrationChecking: String
        get() = s("Preparing Advanced Privacy\u2026", "\u6b63\u5728\u51c6\u5907\u9ad8\u7ea7\u9690\u79c1\u2026")

    val codexE2eRegistrationFailed: String
        get() = s(
            "Advanced Privacy setup failed. Check your network and retry before installing.",
            "\u9ad8\u7ea7\u9690\u79c1\u8bbe\u7f6e\u5931\u8d25\u3002\u8bf7\u68c0\u67e5\u7f51\u7edc\u5e76\u91cd\u8bd5\u540e\u518d\u5b89\u88c5\u3002",
        )

    val codexInterrupted: String
        get() = s("Interrupted", "\u5df2\u4e2d\u65ad")

    val codexTapToRetry: String
        get() = s("Not delivered \u00b7 tap to retry", "\u672a\u9001\u8fbe \u00b7 \u70b9\u6309\u91cd\u8bd5")

    val codexPermissionTitle: String
        get() = s("Permission required", "\u9700\u8981\u786e\u8ba4")

    val codexAllowOnce: String
        get() = s("Allow once", "\u5141\u8bb8\u8fd9\u6b21")

    val codexDenyLabel: String
        get() = s("Deny", "\u62d2\u7edd")

    val codexCheckResponse: String
        get() = s("Check response", "\u67e5\u770b\u56de\u590d\u72b6\u6001")

    val codexQuestionSkip: String
        get() = s("Skip", "\u8df3\u8fc7")

    val codexResponseUnconfirmed: String
        get() = s(
            "Response not confirmed. Your answer is kept; try again.",
            "\u56de\u590d\u5c1a\u672a\u786e\u8ba4\uff0c\u5df2\u4fdd\u7559\u4f60\u7684\u7b54\u6848\uff0c\u53ef\u91cd\u8bd5\u3002",
        )

    val codexAskTitle: String
        get() = s("Codex is asking you", "Codex \u60f3\u95ee\u4f60")

    val codexSelectMultiple: String
        get() = s("Select one or more", "\u53ef\u591a\u9009")

    val codexAskOther: String
        get() = s("Other\u2026", "\u5176\u4ed6\u2026")

    val codexAskOtherPlaceholder: String
        get() = s("Type your answer", "\u8f93\u5165\u4f60\u7684\u7b54\u6848")

    val codexAskSend: String
        get() = s("Send", "\u53d1\u9001")

    val codexAskSending: String
        get() = s("Sending\u2026", "\u53d1\u9001\u4e2d\u2026")

    val codexAskDismiss: String
        get() = s("Dismiss", "\u5ffd\u7565")

    val codexQueued: String
        get() = s("Queued", "\u5df2\u6392\u961f")

    val codexResumeQueued: String
        get() = s("Send this message", "\u53d1\u9001\u6b64\u6761")

    val codexSteerQueued: String
        get() = s("Steer", "\u5f15\u5bfc")

    val codexSteerLive: String
        get() = s("Redirect", "\u6539\u65b9\u5411")

    val codexEditMessage: String
        get() = s("Edit Message", "\u7f16\u8f91\u6d88\u606f")

    val codexEditQueued: String
        get() = s("Edit", "\u7f16\u8f91")

    val codexDeleteQueued: String
        get() = s("Delete", "\u5220\u9664")

    val codexCloseQueue: String
        get() = s("Close Queue", "\u5173\u95ed\u6392\u961f")

    val codexEditQueuedTitle: String
        get() = s("Edit Queued Message", "\u7f16\u8f91\u6392\u961f\u6d88\u606f")

    val codexSave: String
        get() = s("Save", "\u4fdd\u5b58")

    val codexQueueActionFailed: String
        get() = s("Queue action failed \u2014 try again", "\u6392\u961f\u64cd\u4f5c\u5931\u8d25,\u8bf7\u91cd\u8bd5")

    val codexQueueSteerUnavailable: String
        get() = s(
            "No running turn can be steered right now",
            "\u5f53\u524d\u6ca1\u6709\u53ef\u5f15\u5bfc\u7684\u8fd0\u884c\u4e2d\u4efb\u52a1",
        )

    val codexGoalActive: String
        get() = s("Pursuing goal", "\u8fdb\u884c\u4e2d\u7684\u76ee\u6807")

    val codexGoalPaused: String
        get() = s("Paused goal", "\u5df2\u6682\u505c\u7684\u76ee\u6807")

    val codexGoalBlocked: String
        get() = s("Goal stalled", "\u76ee\u6807\u5df2\u505c\u6ede")

    val codexGoalUsageLimited: String
        get() = s("Goal usage limited", "\u76ee\u6807\u4f7f\u7528\u53d7\u9650")

    val codexGoalBudgetLimited: String
        get() = s("Goal limited", "\u76ee\u6807\u53d7\u9650")

    val codexGoalComplete: String
        get() = s("Goal achieved", "\u5df2\u8fbe\u6210\u76ee\u6807")

    val codexGoalPause: String
        get() = s("Pause goal", "\u6682\u505c\u76ee\u6807")

    val codexGoalResume: String
        get() = s("Resume goal", "\u6062\u590d\u76ee\u6807")

    val codexGoalClear: String
        get() = s("Clear goal", "\u6e05\u9664\u76ee\u6807")

    val codexGoalEdit: String
        get() = s("Edit goal", "\u7f16\u8f91\u76ee\u6807")

    val codexGoalRevert: String
        get() = s("Revert", "\u8fd8\u539f")

    val codexGoalConflict: String
        get() = s("Goal was updated on the computer", "\u76ee\u6807\u5df2\u5728\u7535\u8111\u4e0a\u66f4\u65b0")

    val codexGoalDesktopOwned: String
        get() = s(
            "Manage this goal in Codex on your computer",
            "\u8bf7\u5728\u7535\u8111\u4e0a\u7684 Codex \u4e2d\u64cd\u4f5c\u76ee\u6807",
        )

    val codexGoalUpdateFailed: String
        get() = s("Couldn't update goal", "\u65e0\u6cd5\u66f4\u65b0\u76ee\u6807")

    val codexGoalSaveFailed: String
        get() = s("Couldn't save goal", "\u672a\u6210\u529f\u4fdd\u5b58\u76ee\u6807")

    val codexGoalClearFailed: String
        get() = s("Couldn't clear goal", "\u65e0\u6cd5\u6e05\u9664\u76ee\u6807")

    /**
     * time is inserted as given, with no formatting or unit added here, so the caller passes an
     * already formatted duration.
     */
    fun codexGoalAchievedIn(time: String): String =
        s("Goal achieved in $time", "\u5df2\u5728 $time \u5185\u8fbe\u6210\u76ee\u6807")

    val codexBadgeLiveSync: String
        get() = s("Live \u00b7 synced with Mac", "\u5b9e\u65f6\u00b7\u4e0e Mac \u540c\u6b65")

    val codexBadgeExternalOpenApp: String
        get() = s("Open in Mac app", "\u5728 Mac App \u4e2d\u6253\u5f00")

    val codexBadgeExternalOpenTerminal: String
        get() = s("Open in Mac terminal", "\u5728 Mac \u7ec8\u7aef\u4e2d\u6253\u5f00")

    /**
     * The word "bridge" is left in English inside the second argument as well, matching the bridge
     * named in codexCloudSkillsBridgeOffline.
     */
    val codexExternalOpenNoticeTerminal: String
        get() = s(
            "This session is running in a Mac terminal. You can view it here and keep sending; if that terminal is not bridge-managed, messages may not appear in the original terminal window.",
            "\u6b64\u4f1a\u8bdd\u6b63\u5728 Mac \u7ec8\u7aef\u4e2d\u8fd0\u884c\u3002\u624b\u673a\u53ef\u67e5\u770b\u5e76\u7ee7\u7eed\u53d1\u9001\uff1b\u5982\u679c\u7ec8\u7aef\u4e0d\u662f bridge \u6258\u7ba1\uff0c\u6d88\u606f\u53ef\u80fd\u4e0d\u4f1a\u663e\u793a\u5728\u539f\u7ec8\u7aef\u7a97\u53e3\u4e2d\u3002",
        )

    val codexVoiceTargetHint: String
        get() = s(
            "Voice input lands in the current session",
            "\u8bed\u97f3\u5c06\u53d1\u9001\u5230\u5f53\u524d\u4f1a\u8bdd",
        )

    val codexTerminalResumeCopied: String
        get() = s(
            "Copied \u2014 run it in your Mac terminal to resume this session",
            "\u5df2\u590d\u5236,\u53bb Mac \u7ec8\u7aef\u7c98\u8d34\u8fd0\u884c\u5373\u53ef\u6062\u590d\u8fd9\u4e2a\u4f1a\u8bdd",
        )

    val codexCurrentSession: String
        get() = s("Current session", "\u5f53\u524d\u4f1a\u8bdd")

    val codexOtherSessions: String
        get() = s("Other sessions", "\u5176\u4ed6\u4f1a\u8bdd")

    val codexAppChats: String
        get() = s("Codex app chats", "Codex App \u5bf9\u8bdd")

    /**
     * Only the English form has a plural rule. Exactly 1 gives "1 msg"; every other value,
     * including 0 and negatives, gets an "s", as in "0 msgs" and "12 msgs". The second argument
     * has no branch and puts no space between the number and the unit.
     */
    fun codexCountShort(n: Int): String =
        s("$n msg" + (if (n == 1) "" else "s"), "$n\u6761")

    /**
     * Same plural rule as codexCountShort, spelled out: 1 gives "1 message" and 3 gives "3
     * messages". The second argument puts a space between the number and the unit.
     */
    fun codexSessionListMessageCount(n: Int): String =
        s("$n message" + (if (n == 1) "" else "s"), "$n \u6761\u6d88\u606f")

    val codexHomeNoCurrentTitle: String
        get() = s("No current session selected", "\u672a\u9009\u62e9\u5f53\u524d\u4f1a\u8bdd")

    val codexHomeNoCurrentBody: String
        get() = s(
            "Choose any Codex session below to make it current. Hardware voice will be sent there.",
            "\u70b9\u4e0b\u9762\u4efb\u4e00 Codex \u4f1a\u8bdd\u5373\u53ef\u8bbe\u4e3a\u5f53\u524d\u4f1a\u8bdd\uff0c\u786c\u4ef6\u8bed\u97f3\u4f1a\u53d1\u9001\u5230\u5b83\u3002",
        )

    val codexHomeCurrentUnavailableTitle: String
        get() = s("Current session unavailable", "\u5f53\u524d\u4f1a\u8bdd\u4e0d\u53ef\u7528")

    val codexHomeCurrentUnavailableBody: String
        get() = s(
            "It may have been archived in the Codex app, or has not synced back yet. Choose a session below to set a new current session.",
            "\u5b83\u53ef\u80fd\u5df2\u5728 Codex App \u4e2d\u5f52\u6863\uff0c\u6216\u8fd8\u6ca1\u6709\u540c\u6b65\u56de\u6765\u3002\u9009\u62e9\u4e0b\u9762\u4efb\u4e00\u4f1a\u8bdd\u540e\uff0c\u786c\u4ef6\u8bed\u97f3\u4f1a\u53d1\u9001\u5230\u65b0\u7684\u5f53\u524d\u4f1a\u8bdd\u3002",
        )

    val codexHomeNoSessionsTitle: String
        get() = s("No Codex sessions yet", "\u8fd8\u6ca1\u6709 Codex \u4f1a\u8bdd")

    val codexHomeNoSessionsBody: String
        get() = s(
            "Create a session in Chat, or open a conversation in the Codex app on your Mac.",
            "\u5728\u5bf9\u8bdd\u9875\u65b0\u5efa\u4e00\u4e2a\u4f1a\u8bdd\uff0c\u6216\u5148\u5728 Mac Codex App \u6253\u5f00\u4e00\u4e2a\u5bf9\u8bdd\u3002",
        )

    val codexHomeDraftTitle: String
        get() = s("New session \u00b7 Draft", "\u65b0\u4f1a\u8bdd \u00b7 \u8349\u7a3f")

    /**
     * The draft only exists locally until the first send, so this text also says that hardware
     * voice is routed to the draft.
     */
    val codexHomeDraftBody: String
        get() = s(
            "A local draft \u2014 not sent yet. The session is created on the server only when you send, and hardware voice goes to it.",
            "\u672c\u5730\u8349\u7a3f\uff0c\u8fd8\u6ca1\u53d1\u9001\u3002\u53d1\u9001\u540e\u624d\u4f1a\u5728\u670d\u52a1\u5668\u4e0a\u521b\u5efa\u4f1a\u8bdd\uff0c\u786c\u4ef6\u8bed\u97f3\u4e5f\u4f1a\u53d1\u5230\u5b83\u3002",
        )

    val codexOpenChat: String
        get() = s("Open chat", "\u6253\u5f00\u5bf9\u8bdd")

    val codexCloudSkillsTitle: String
        get() = s("Codex Skills", "Codex \u6280\u80fd")

    /**
     * The three source names listed in brackets are meant to match the labels
     * codexCloudSkillSourceUser, codexCloudSkillSourceProject and codexCloudSkillSourcePlugin.
     */
    val codexCloudSkillsSubtitle: String
        get() = s(
            "Manage the Codex skills installed on your Mac (user / project / plugin).",
            "\u7ba1\u7406 Mac \u4e0a\u5b89\u88c5\u7684 Codex \u6280\u80fd\uff08\u7528\u6237 / \u9879\u76ee / \u63d2\u4ef6\uff09\u3002",
        )

    val codexCloudSkillsLoading: String
        get() = s("Reading skills from your Mac\u2026", "\u6b63\u5728\u4ece Mac \u8bfb\u53d6\u6280\u80fd\u2026")

    /**
     * The directory paths here are literal in both arguments and must match where skills are
     * actually read. ~/.codex/skills also appears in codexInstallSkillPrompt.
     */
    val codexCloudSkillsEmpty: String
        get() = s(
            "No Codex skills found. Add skills to ~/.codex/skills or your project's .agents/skills on your Mac.",
            "\u672a\u53d1\u73b0 Codex \u6280\u80fd\u3002\u5728 Mac \u4e0a\u628a\u6280\u80fd\u653e\u5230 ~/.codex/skills \u6216\u9879\u76ee\u7684 .agents/skills \u5373\u53ef\u3002",
        )

    /**
     * The command name belmevo-codex-bridge is identical in both arguments. If the command is
     * renamed, update both.
     */
    val codexCloudSkillsBridgeOffline: String
        get() = s(
            "Bridge offline \u2014 run belmevo-codex-bridge on your Mac",
            "\u6865\u63a5\u79bb\u7ebf \u2014 \u8bf7\u5728 Mac \u4e0a\u8fd0\u884c belmevo-codex-bridge",
        )

    val codexCloudSkillsLoadFailed: String
        get() = s(
            "Couldn't read your skills. Try again later.",
            "\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\u6280\u80fd\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002",
        )

    val codexCloudSkillSourceUser: String
        get() = s("User", "\u7528\u6237")

    val codexCloudSkillSourceProject: String
        get() = s("Project", "\u9879\u76ee")

    val codexCloudSkillSourcePlugin: String
        get() = s("Plugin", "\u63d2\u4ef6")

    val codexSkillDetailDescription: String
        get() = s("About", "\u8bf4\u660e")

    val codexSkillDetailHowToUse: String
        get() = s("How to use", "\u600e\u4e48\u7528")

    val codexSkillDetailSource: String
        get() = s("Source", "\u6765\u6e90")

    /**
     * The spoken phrase "use the $name skill" appears untranslated in both arguments, so users of
     * either language are told the same English trigger phrase. name is inserted as given, so pass
     * the skill name exactly as it should be spoken.
     */
    fun codexSkillInvokeHint(name: String): String =
        s(
            "Say \u201cuse the $name skill\u201d in chat to invoke it",
            "\u5728\u5bf9\u8bdd\u91cc\u8bf4\u300cuse the $name skill\u300d\u5373\u53ef\u8c03\u7528",
        )

    val codexInstallSkillButton: String
        get() = s("Install new skill", "\u5b89\u88c5\u65b0\u6280\u80fd")

    val codexInstallSkillTitle: String
        get() = s("Install a new skill", "\u5b89\u88c5\u65b0\u6280\u80fd")

    val codexInstallSkillPlaceholder: String
        get() = s(
            "What skill? Describe it \u2014 typos are fine",
            "\u60f3\u88c5\u4ec0\u4e48\u6280\u80fd\uff1f\u968f\u4fbf\u63cf\u8ff0\uff0c\u62fc\u9519\u4e5f\u6ca1\u5173\u7cfb",
        )

    /**
     * This line describes the flow that codexInstallSkillPrompt drives: the request goes to Codex
     * as a chat message, and Codex does the finding and installing.
     */
    val codexInstallSkillBlurb: String
        get() = s(
            "We'll ask your Codex to find and install it.",
            "\u6211\u4eec\u4f1a\u76f4\u63a5\u8ba9\u4f60\u7684 Codex \u53bb\u627e\u5230\u5e76\u5b89\u88c5\u5b83\u3002",
        )

    val codexInstallSkillSend: String
        get() = s("Install", "\u53bb\u5b89\u88c5")

    /**
     * This is shown in place of sending codexInstallSkillPrompt, because the install is carried
     * out by Codex on the Mac.
     */
    val codexInstallSkillBridgeOffline: String
        get() = s("Your Mac must be online to install", "\u9700\u8981 Mac \u5728\u7ebf\u624d\u80fd\u5b89\u88c5")

    /**
     * Builds the text sent to Codex to install a skill. q goes in verbatim between the quote
     * marks, with no trimming or escaping, so quote marks or line breaks the user types end up
     * inside the prompt. For example, q = "pdf tools" gives a prompt that starts "Please install a
     * Codex skill for me: " followed by pdf tools in quotes. Both language versions name
     * ~/.codex/skills/ and ~/.agents/skills/ as the install directories. codexCloudSkillsEmpty
     * also names ~/.codex/skills, so change these paths together.
     */
    fun codexInstallSkillPrompt(q: String): String =
        s(
            "Please install a Codex skill for me: \u201c" + q +
                "\u201d. Search for and find the best match, then install it as a user-level skill (in ~/.codex/skills/, or ~/.agents/skills/ if that doesn't exist). If there are several candidates, pick the one closest to my description. When you're done, tell me in one sentence which skill you installed and how to invoke it.",
            "\u8bf7\u5e2e\u6211\u5b89\u88c5\u4e00\u4e2a Codex \u6280\u80fd\uff08skill\uff09\uff1a\u300c" + q +
                "\u300d\u3002\u8bf7\u641c\u7d22\u5e76\u627e\u5230\u6700\u5339\u914d\u7684\u90a3\u4e2a\uff0c\u5b89\u88c5\u4e3a\u6211\u7684\u7528\u6237\u7ea7\u6280\u80fd\uff08\u76ee\u5f55 ~/.codex/skills/\uff0c\u6ca1\u6709\u5c31\u7528 ~/.agents/skills/\uff09\u3002\u5982\u679c\u6709\u591a\u4e2a\u5019\u9009\uff0c\u9009\u6700\u8d34\u8fd1\u6211\u63cf\u8ff0\u7684\u4e00\u4e2a\u3002\u5b89\u88c5\u5b8c\u6210\u540e\uff0c\u7528\u4e00\u53e5\u8bdd\u544a\u8bc9\u6211\u88c5\u4e86\u54ea\u4e2a\u6280\u80fd\u3001\u4ee5\u53ca\u600e\u4e48\u8c03\u7528\u5b83\u3002",
        )

    val codexConnectedMacTitle: String
        get() = s("Connected Mac", "\u5df2\u8fde\u63a5\u7684 Mac")

    val codexConnectedMacOnline: String
        get() = s("Online", "\u5728\u7ebf")
}
