package com.belmevo.app.util

// This file shows one part of the L10n class, which holds the app's localized text properties and functions.
// This part covers the Cursor resume help, Grok status labels, privacy pages, and the custom dictionary strings.
// Members used here but declared in other parts:
//   private fun localize(en: String, zh: String): String
class L10n {

    /**
     * Each property has a custom getter, so localize runs on every read and a language change
     * shows on the next access. Names ending in Q and A pair a question with its answer.
     */
    val cursorResumeHostPhoneSyncA: String
        get() = localize("No. It will not appear in the Cursor window. It continues in this Quanemex-hosted chat only.", "不会出现在 Cursor 窗口的对话里。它只在 Quanemex 托管的这场里继续。")
    val cursorResumeHostPhoneResumeQ: String
        get() = localize("What does copying Resume do?", "复制 Resume 做什么？")
    val cursorResumeHostPhoneResumeA: String
        get() = localize("Paste it in a Mac terminal to continue the same chat.", "在 Mac 终端粘贴，可以接着同一场。")
    val cursorResumeHostAppWhereQ: String
        get() = localize("Where is this chat?", "这场对话在哪？")
    val cursorResumeHostAppWhereA: String
        get() = localize("In the Cursor window on your computer. You can read it on the phone.", "在电脑上的 Cursor 窗口里。手机可以看记录。")
    val cursorResumeHostAppSyncQ: String
        get() = localize("Why won’t it sync in the Cursor app?", "为什么不能在 App 中同步？")
    val cursorResumeHostAppSyncA: String
        get() = localize("Words you send from the phone cannot enter this Cursor window chat. They are not the same conversation.", "手机发的话进不了 Cursor 窗口里这场。两边现在不是同一条对话。")
    val cursorResumeHostAppContinueQ: String
        get() = localize("How do I continue this chat?", "怎么继续这场？")
    val cursorResumeHostAppContinueA: String
        get() = localize("Continue in the original Cursor window, or send here to create a managed continuation from this history. Once created, Resume copies the continuation command.", "可以在电脑 Cursor 原窗口继续，也可以在这里发送，基于这份记录建立托管续聊。创建后，Resume 复制续聊会话的命令。")
    /**
     * Grok status labels shown as plain short words, with no interpolated values.
     */
    val grokAwaitingApproval: String
        get() = localize("Awaiting approval", "等待批准")
    val grokNeedsInput: String
        get() = localize("Needs input", "需要你处理")
    val grokWorking: String
        get() = localize("Working", "进行中")
    val grokCompleted: String
        get() = localize("Completed", "已完成")
    val grokConfirming: String
        get() = localize("Confirming", "正在确认")
    val grokAllow: String
        get() = localize("Allow", "允许")
    val grokDeny: String
        get() = localize("Deny", "拒绝")
    val grokPermissionTitle: String
        get() = localize("Grok needs approval", "Grok 需要批准")
    val savedToPhotos: String
        get() = localize("Saved to Photos", "已保存到相册")
    val saveFailed: String
        get() = localize("Save failed", "保存失败")
    val imageExpired: String
        get() = localize("Image expired", "图片已过期")

    val guideModeOpenClaw: String
        get() = localize("Run open-source AI on your computer", "在你的电脑上运行开源 AI")
    val guideModeHermes: String
        get() = localize("Connect any OpenAI-compatible local AI", "连接任何 OpenAI 兼容的本地 AI")
    val guideVoiceFirstAlways: String
        get() = localize("Voice-first, always ready", "语音优先，时刻待命")
    val guideMultiPlatform: String
        get() = localize("Multiple platforms, your choice", "多平台，自由选择")
    val guidePrivacyIsolated: String
        get() = localize("Privacy first, data isolated", "隐私至上，数据隔离")
    val privacyTitle: String
        get() = localize("Privacy & Data", "隐私与数据")

    val privacyHeroTitle: String
        get() = localize("Your conversations are yours alone", "你的对话，只属于你")
    /**
     * The cloud speech-to-text statement is repeated in privacyMacAgentsDesc, privacyDeviceDesc
     * and privacyControlDesc. Keep all four consistent.
     */
    val privacyHeroDesc: String
        get() = localize("Agent conversations are end-to-end encrypted. Voice dictation uses Quanemex cloud speech-to-text. Voice History syncs across your account and stays until you delete it.", "发给 Agent 的对话用端到端加密保护。语音听写走 Quanemex 云端转写；录音历史按账号同步，保留至你主动删除。")

    val privacyEntryTitle: String
        get() = localize("Privacy & Data Protection", "隐私与数据保护")
    val privacyEntrySub: String
        get() = localize("Where your data lives and how it's protected", "了解你的数据存在哪、如何被保护")

    /**
     * Product names, so one literal serves both languages and bypasses localize.
     */
    val privacyMacAgentsTitle: String
        get() = "Claude Code · Codex · Grok · Cursor"
    val privacyMacAgentsDesc: String
        get() = localize("All four agents run on your own computer. Messages to them are end-to-end encrypted between your phone and computer. Voice dictation uses Quanemex cloud speech-to-text. Encrypted copies can be cleared anytime.", "四个 Agent 都跑在你自己的电脑上。发给它们的对话在手机与电脑间端到端加密。语音听写走 Quanemex 云端转写；加密副本可随时清除。")
    val privacyCcTitle: String
        get() = localize("Claude Code", "Claude Code")
    /**
     * Returns the shared Mac agents text, so any edit to privacyMacAgentsDesc also changes the
     * Claude Code and Codex pages.
     */
    val privacyCcDesc: String
        get() = privacyMacAgentsDesc
    val privacyCodexTitle: String
        get() = localize("Codex", "Codex")
    /**
     * Shares privacyMacAgentsDesc, the same as privacyCcDesc.
     */
    val privacyCodexDesc: String
        get() = privacyMacAgentsDesc
    val privacyQuanemexTitle: String
        get() = localize("Quanemex AI", "Quanemex AI")
    val privacyQuanemexDesc: String
        get() = localize("Hosted Quanemex AI chat is stored on our servers (encrypted in transit and at rest; we hold the keys so history can sync). You can clear it anytime. This is not end-to-end encryption.", "托管 Quanemex AI 对话存在我们的服务器上（传输加密、静态加密，密钥由我们持有以便多端同步），可随时清除。这不是端到端加密。")
    val privacyDeviceTitle: String
        get() = localize("MyOpenClaw / MyHermes", "MyOpenClaw / MyHermes")
    val privacyDeviceDesc: String
        get() = localize("The AI runs on your own device. Agent messages are only forwarded encrypted. Voice dictation still uses Quanemex cloud speech-to-text.", "AI 运行在你自己的设备上，发给 Agent 的内容云端只做加密转发。语音听写仍走 Quanemex 云端转写。")
    val privacyLocalTitle: String
        get() = localize("On this device", "本机存储")
    /**
     * The sign-out behaviour described here differs for chat cache, Voice History and pending
     * recordings. Keep it in step with voiceHistSyncPending and voiceHistLegacyExplanation.
     */
    val privacyLocalDesc: String
        get() = localize("On-device chat cache is wiped when you sign out. Voice History stays until you delete it. Pending recordings stay protected on this device after sign-out and resume with the same account.", "本机聊天缓存退出登录即清空。语音历史保留至你主动删除；未同步录音退出后仍受保护地保存在本机，重新登录原账号后续传。")
    val privacyMediaTitle: String
        get() = localize("Images & large files", "图片与大文件")
    /**
     * These retention figures are only text here. Nothing in this class ties them to the real
     * limits, so they must be changed by hand to stay accurate.
     */
    val privacyMediaDesc: String
        get() = localize("Attachments stay in the cloud for 3 days normally (2 hours if over quota). The on-device cache lasts up to 3 days or 200 MB.", "附件在云端通常保留 3 天（超额则 2 小时），本机缓存最多 3 天或 200 MB。")
    val privacyControlTitle: String
        get() = localize("We only relay — never harvest", "我们只做转发，绝不窃取")
    /**
     * Lists what end-to-end encryption does not cover. This must agree with privacyQuanemexDesc,
     * which also says hosted chat is not end-to-end encrypted.
     */
    val privacyControlDesc: String
        get() = localize("We do not train models on your conversations. End-to-end encryption covers Agent content only — not voice, hosted Quanemex AI chat, or remote desktop video.", "我们不把对话拿去训练模型。端到端加密只覆盖 Agent 内容，不包括语音、Quanemex AI 托管对话和远控画面。")

    val dictionaryDescription: String get() = localize("Add custom words to improve speech recognition accuracy for names, technical terms, and jargon.", "添加自定义词汇以提高专有名词、技术术语等的语音识别准确度。")
    val dictionaryAddPlaceholder: String get() = localize("New word or phrase...", "新词汇或短语...")
    /**
     * The embedded newline splits the empty state into two lines in both languages.
     */
    val dictionaryEmpty: String get() = localize("No custom words yet.\nAdd a word above.", "暂无自定义词汇。\n在上方添加。")
    // Localized dictionary strings
    fun dictionaryCount(n: Int): String =
        localize("$n custom ${if (n == 1) "word" else "words"}", "$n 个自定义词汇")
    val dictSectionTitle: String get() = localize("Custom Dictionary", "自定义词典")
    val dictBoost: String get() = localize("Boost speech recognition with custom words", "添加自定义词汇提高语音识别准确度")
    val dictNoEntries: String get() = localize("No entries yet", "暂无词条")
    val dictRemove: String get() = localize("Remove", "移除")
    val dictAddWord: String get() = localize("Add Word", "添加词汇")
    val dictAddCustomWord: String get() = localize("Add Custom Word", "添加自定义词汇")
    val dictAddWordDesc: String get() = localize("Add words to improve transcription accuracy", "添加词汇以提高语音转文字准确度")
    val dictEnterWord: String get() = localize("Enter word...", "输入词汇...")
    val dictSave: String get() = localize("Save", "保存")
    val dictOftenHeardAs: String get() = localize("Often heard as", "常被听成")
    val dictEnterHeardAs: String get() = localize("Enter a misheard spelling...", "输入被听错的写法...")
    val dictHeardAsIsWord: String get() = localize("Already a dictionary word", "已是词典里的词")
    val dictHeardAsDuplicate: String get() = localize("Already added", "已添加过")
    /**
     * For example, max = 5 gives "Up to 5 per word". The value is interpolated as given, with no
     * plural handling.
     */
    fun dictHeardAsFull(max: Int): String =
        localize("Up to $max per word", "每个词最多 $max 个")
    val dictUpgradeForMore: String get() = localize("Subscribe to Plus for", "订阅 Plus 获取")
    val dictWords: String get() = localize("words", "个词汇")
    val dictSelectFromHistory: String get() = localize("Select from History", "从历史选词")
    /**
     * The Chinese matches dictSelectFromHistory but the English differs, so the two cannot be
     * merged into one property.
     */
    val dictPaintTitle: String get() = localize("Select Words", "从历史选词")
    val dictSelectedWordsTitle: String get() = localize("Selected words", "已选词汇")
    val dictNoSelectedWords: String get() = localize("Swipe across transcript text to select words", "横向划过历史文字来选词")
    val dictTapChipToRemove: String get() = localize("Tap a word to remove it", "点击词汇即可移除")
    /**
     * n is inserted as is in both languages, with no singular form for n = 1.
     */
    fun dictAddNWords(n: Int): String =
        localize("Add $n", "添加 $n 个")
    /**
     * There is no singular form, so n = 1 gives "Add 1 selected words?".
     */
    fun dictExitPromptTitle(n: Int): String =
        localize("Add $n selected words?", "添加已选的 $n 个词？")
    val dictExitPromptMessage: String get() = localize("You can add them now or discard this selection.", "可以现在添加，也可以放弃本次选词。")
    val dictAddAndExit: String get() = localize("Add and exit", "添加并退出")
    val dictDiscardAndExit: String get() = localize("Discard", "放弃")
    val dictAddToDictionary: String get() = localize("Add to Dictionary", "加入词典")
    val dictConfirmAdd: String get() = localize("Confirm", "确认添加")
    val dictAddResultTitle: String get() = localize("Words Added", "词汇已添加")
    /**
     * The quoted label matches the dictAddToDictionary text in both languages, so renaming that
     * label means editing this hint too. The English uses escaped double quotes and the Chinese
     * uses 「」.
     */
    val dictSelectHistoryHint: String get() = localize("Drag-select text in the history below, then tap \"Add to Dictionary\"", "在下方历史中拖选文字，弹出菜单选「加入词典」")
    val dictOk: String get() = localize("OK", "确定")
    fun dictSelectedCount(n: Int): String =
        localize("Selected $n", "已选 $n 个词")
    /**
     * The skipped clause appears only when skipped > 0. Zero added with skipped duplicates still
     * takes the first branch: added = 0, skipped = 2 gives "Added 0 new, skipped 2 duplicate(s)".
     * added = 3, skipped = 0 gives "Added 3 new words".
     */
    fun dictAddResultMessage(added: Int, skipped: Int): String =
        if (skipped > 0) localize("Added $added new, skipped $skipped duplicate(s)", "已添加 $added 个新词，跳过 $skipped 个重复词")
        else localize("Added $added new words", "已添加 $added 个新词")
    val dictUseForTranscription: String get() = localize("Use for transcription", "用于语音转写")
    val dictUseForTranscriptionDesc: String get() = localize("Bias transcription toward these words", "开启后，词汇作为提示提高识别准确度")

    val voiceHistTitle: String get() = localize("History", "历史记录")
    val voiceHistRecoverLegacy: String get() = localize("Recover older recordings", "恢复旧版录音")
    /**
     * Tells the user that recovered legacy recordings will sync to the current account's devices.
     */
    val voiceHistLegacyExplanation: String get() = localize("Older recordings have no account label. Recover only recordings you own; they will sync to this account's devices.", "旧版录音没有账号标记。仅恢复属于你的录音；恢复后会同步到当前账号的其他设备。")
    val voiceHistLoading: String get() = localize("Loading account history…", "正在读取账号历史…")
    val voiceHistSyncPending: String get() = localize("Saved on this device; waiting to sync", "已保存在本机，等待同步")

}
