package com.belmevo.app.util

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Lightweight i18n using Compose State for reactive language switching.
 * Only English and Chinese are supported.
 */
object L10n {
    /**
     * Holds the language for observers outside Compose that collect languageFlow. It starts at
     * "en", matching _langState; the two holders must always agree.
     */
    private val _language = MutableStateFlow("en")
    val languageFlow: StateFlow<String> = _language

    // Compose-observable — triggers recomposition when changed
    private var _langState by mutableStateOf("en")

    /**
     * The getter reads the flow, not Compose state. A composable that reads only `language` is
     * therefore not recomposed when the language switches. Read isZh or one of the string
     * properties instead.
     */
    var language: String
        get() = _language.value
        set(value) {
            // Both holders are written so flow collectors and composables switch together. The
            // value is not checked. Anything other than "zh", including "" or "zh-CN", shows
            // English text, while languageFlow still emits the raw value. Setting the current
            // value again changes nothing, because StateFlow and Compose state both ignore equal
            // values.
            _language.value = value
            _langState = value
        }

    /**
     * This is the only read of _langState. Every string below depends on it through s(), so
     * composables showing any of them recompose on a switch.
     */
    val isZh: Boolean get() = _langState == "zh"

    /**
     * Both texts are built before one is chosen. The choice is made on every access rather than
     * stored, which is why every entry is a getter or function and not a plain val.
     */
    private fun s(en: String, zh: String): String = if (isZh) zh else en

    // Browser password-reset continuation and launch fallback.
    val continueInBrowser: String get() = s("Reset password in browser", "在浏览器中重置密码")
    val browserRecoveryDetail: String get() = s(
        "Enter your email on the website, verify the email code, and set a new password. Then return to the app to sign in.",
        "在网页输入邮箱、验证邮件中的验证码并设置新密码，然后返回 App 登录。",
    )
    val browserOpenFailed: String get() = s(
        "Could not open a browser. Visit corvala.example/forgot-password to reset your password, or use email to sign in.",
        "无法打开浏览器。找回密码请访问 corvala.example/forgot-password，登录可改用邮箱。",
    )

    // OAuth outcome copy.
    val oauthBrowserPending: String get() = s(
        "Continue signing in in your browser. You can cancel and use email instead.",
        "请在浏览器中继续登录，也可以取消并改用邮箱登录。",
    )
    val oauthExpired: String get() = s(
        "Sign-in expired. Please try again.", "登录已超时，请重试。",
    )
    val oauthCompleting: String get() = s(
        "Completing sign-in…", "正在完成登录…",
    )

    val authTimedOut: String get() = s("Timed out. Check your connection and try again.", "连接超时，请检查网络后重试")

    // Email password sign-in
    val setLoginPassword: String get() = s("Set password", "设置登录密码")
    val setLoginPasswordSubtitle: String get() = s(
        "Lets you sign in with email and password",
        "设置后可以用邮箱和密码登录",
    )

    val passwordChangedSignInAgain: String get() = s(
        "Password changed. Sign in with your new password.",
        "密码已修改，请用新密码重新登录",
    )

    val signingOut: String get() = s("Signing out…", "正在退出…")

    // "Ring offline recordings · N" entry.
    fun ringOfflineEntry(n: Int): String = s(
        "Ring offline recordings · $n",
        "Ring 离线录音 · $n 段",
    )

    // Explicit conversation binding for Ring.
    val ringChooseConversation: String get() = s(
        "Open a conversation and choose Use this conversation for Ring in +.",
        "先打开要使用的对话，点＋，选择「将此对话用于 Ring」。",
    )
    val ringUseConversation: String get() = s("Use this conversation for Ring", "将此对话用于 Ring")
    val ringConversationSelected: String get() = s("Ring recordings go to this conversation", "Ring 录音固定进入此对话")

    // Transcription draft row states.
    val ringDraftSaveFailed: String get() =
        s("Draft was not saved. Your recording is kept; free storage and retry.", "草稿未保存，录音仍保留。请释放存储空间后重试。")
    val ringTranscribeDraft: String get() = s("Create draft", "转成草稿")
    val ringDraftTranscribing: String get() = s("Transcribing; recording saved", "正在转写，录音已保存")
    val ringDraftReady: String get() = s("Text is ready. Open the selected conversation to edit and send.", "文字已准备好，打开固定对话后可编辑发送")
    val ringDraftPlaced: String get() = s("In the conversation composer, waiting for you to send", "已放入对话输入框，等待你发送")
    val ringDraftRecovery: String get() =
        s("The previous composer handoff could not be confirmed. Text is saved; you can restore it.", "上次放入输入框的结果不确定。文字已保留，可手动恢复。")
    val ringDraftFailed: String get() = s("Transcription did not finish. Recording saved; retry available.", "转写未完成，录音已保存，可重试")
    val ringRecoverDraft: String get() = s("Restore to composer", "重新放入输入框")
    val ringCopyDraft: String get() = s("Copy text", "复制文字")
    val ringRetrieve: String get() = s("Retrieve recording", "取回录音")
    val ringSend: String get() = s("Send", "发送")

    val ringDelete: String get() = s("Delete", "删除")
    val ringDeleteIncomplete: String get() = s("Deletion is incomplete. Retry Delete.", "删除未完成，请重试删除。")
    val ringDeleteTitle: String get() = s("Delete this recording?", "删除这段录音？")
    val ringDeleteMessage: String get() = s(
        "Delete only the phone copy. This does not undo an Agent request already sent.",
        "只删除手机上的本地副本，不会撤销已发送的 Agent 请求。",
    )
    val ringDeleteDraftMessage: String get() = s(
        "Delete the phone's recording and transcript copies. Text already placed in a conversation composer is kept.",
        "删除手机上的录音和转写副本。已放入对话输入框的文字会保留。",
    )
    val ringTestHaptic: String get() = s("Test vibration", "测试振动")

    val ringStatusLastKnown: String get() = s("Last received status; awaiting an update", "上次收到的状态，当前尚未更新")
    val ringBatteryUncalibrated: String get() = s("Battery percentage is not calibrated", "电量百分比尚未标定")
    val ringR2Charging: String get() = s("Charging", "正在充电")
    val ringR2ChargeFull: String get() = s("Fully charged", "已充满")
    val ringR2ExternalPower: String get() = s("External power connected; not charging", "已接入外部电源，当前未充电")

    val ringR2LowBattery: String get() =
        s(
            "Battery low. Pointer input is paused. Place the Ring in its powered case.",
            "电量低，光标已暂停。请放入供电盒充电。",
        )

    val ringR2CriticalBattery: String get() =
        s(
            "Battery critically low. New recordings are unavailable. Place the Ring in its powered case.",
            "电量过低，无法开始新录音。请放入供电盒充电。",
        )

    val ringR2LightFault: String get() =
        s(
            "Recording indicator unavailable. New recordings cannot start.",
            "录音指示灯异常，无法开始新录音。",
        )

    val ringMotorFault: String get() = s("Motor fault · vibration unavailable", "马达故障 · 振动不可用")

    val ringMicFault: String get() =
        s("Microphone fault · new recording unavailable", "麦克风故障 · 不能开始新录音")

    val ringR2StorageFault: String get() =
        s(
            "Recording storage is unavailable. New recordings cannot start. Keep existing content and have the storage checked.",
            "录音存储异常，无法开始新录音。请保留已有内容并检查存储器。",
        )

    val ringR2PowerFault: String get() =
        s(
            "Power status is abnormal. Check placement in the case, USB power and battery temperature.",
            "电源状态异常。请检查盒内放置、USB 供电和电池温度。",
        )

    val ringR2OpticalUnavailable: String get() =
        s(
            "The optical window is unavailable for movement and taps; the physical button is handled independently.",
            "光学模块未就绪，窗口滑动与轻触暂不可用；实体圆键独立处理。",
        )

    val ringMigrationTitle: String get() = s("R2 device replacement / recovery", "R2 换设备与配对恢复")

    val ringMigrationCreate: String get() = s("Create transfer code", "生成迁移码")
    val ringMigrationPhone: String get() = s("Replace Phone endpoint", "更换 Phone 档设备")
    val ringMigrationMac: String get() = s("Replace Mac endpoint", "更换 Mac 档设备")
    val ringMigrationEnter: String get() = s("Enter transfer code", "输入迁移码")
    val ringMigrationCancel: String get() = s("Cancel transfer code", "取消迁移码")
    val ringMigrationCopy: String get() = s("Copy transfer code", "复制迁移码")

    val ringMigrationHint: String get() = s(
        "Generate a transfer code on a still-connected bound device. Only the selected endpoint changes; recordings remain. Sign in to the same account on the new device.",
        "由仍可连接的已绑定端生成迁移码，只更换所选档位并保留录音。新设备须登录同一账号。",
    )

    /**
     * The one-use rule, the five-minute limit and cancellation on restart appear only in this
     * text. Nothing here enforces them, so the wording must track the device's actual behaviour.
     */
    val ringMigrationSteps: String get() = s(
        "One use, valid for 5 minutes. Select the endpoint outside the case, dock with the lid open, tap the round button, then enter this code on the new device. Restarting cancels the code.",
        "码仅可用一次，5分钟内有效。先在盒外拨到要更换的档位，再放入开盖盒、短按圆键，最后在新设备输入此码连接。重启会使码失效。",
    )

    val ringRecoveryTitle: String get() = s("Neither old device can connect", "两个旧端都无法连接")
    val ringRecoveryReady: String get() = s("Recovery connection ready", "恢复连接已就绪")

    val ringRecoverySteps: String get() = s(
        "Select Phone or Mac outside the case, then dock in the powered case with its lid open. Hold the ring button, use the case RESET to restart the ring, keep holding until the blue breathing light appears (about 3 seconds after startup), then release and scan for recovery. This does not erase recordings.",
        "先在盒外选 Phone 或 Mac 档，再放入供电且开盖的盒子。按住戒指圆键，触发盒上 RESET 让戒指重启，继续按住圆键，见蓝色呼吸灯后松开（启动就绪后约3秒），再查找并连接恢复通道。这一步不会清空录音。",
    )

    val ringRecoveryConnect: String get() = s("Connect for recovery", "连接恢复通道")
    val ringRecoveryErase: String get() = s("Erase Ring and rebind", "清空戒指并重绑")

    /**
     * The 30-second triple-tap window is likewise only text here and must match what the Ring
     * accepts.
     */
    val ringRecoveryWarning: String get() = s(
        "This deletes all recordings, Phone/Mac pairings and settings on this Ring. Copies already saved on clients remain. After confirming, triple-tap the ring button in the open case within 30 seconds.",
        "将删除这枚戒指中的全部录音、Phone/Mac配对和戒指设置。已同步到客户端的副本保留。确认后，还须在30秒内于开盖盒内连续短按圆键三次。",
    )

    // Mac bridge install prompt.
    val bridgeInstallMacTitle: String get() = s(
        "Recommended: Corvala for Mac",
        "推荐安装 Corvala Mac App",
    )

    /**
     * The English text is concatenated into two lines separated by "\n". The Chinese literal
     * carries the same break, so both languages render as two lines.
     */
    val bridgeInstallMacBody: String get() = s(
        "Sign in with the same account as your phone\n" +
            "Install and connect your bridge in one click",
        "登录与手机相同的账号\n在 App 内一键安装并连接电脑桥",
    )

    // The previous turn is still replying; this one is sent automatically afterwards.
    val chatTurnQueued: String get() = s(
        "Previous message is still replying — this will send automatically",
        "上一条消息还在回复，完成后会自动发送",
    )

    // Too many conversations in progress; this turn waits and is sent automatically.
    val chatTurnQueuedAccountCap: String get() = s(
        "Several conversations are in progress — this will send automatically",
        "同时进行的对话较多，稍后会自动发送",
    )

    // Neutral "unconfirmed" tone: the turn's actual outcome is unknown here.
    val chatTurnUnconfirmed: String get() = s(
        "Updates unavailable · result unconfirmed",
        "状态暂未更新，结果尚未确认",
    )

    val chatTurnStopped: String get() = s(
        "Turn stopped",
        "本轮已停止",
    )

    // The turn was interrupted after some content had arrived; that content is kept.
    val chatTurnInterrupted: String get() = s(
        "Turn interrupted · received content preserved",
        "本轮中断，已保留收到的内容",
    )

    // The turn closed with an empty result.
    val chatTurnEmpty: String get() = s(
        "Turn ended without content",
        "本轮已结束，没有返回内容",
    )

}
