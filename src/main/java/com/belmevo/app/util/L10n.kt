package com.belmevo.app.util

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belmevo.app.R
import com.belmevo.app.data.remote.AppVersionGate
import com.belmevo.app.ui.activity.AgentActivityPresentation
import com.belmevo.app.ui.cc.CCOutboxFailureReason
import com.belmevo.app.ui.computerfocus.ComputerFocusAttention
import com.belmevo.app.ui.computerfocus.ComputerFocusHintPolicy
import com.belmevo.app.ui.grok.GrokHistoryUserCopy
import com.belmevo.app.ui.settings.CommunitySharePolicy
import java.util.Locale
import kotlin.Pair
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
     * The same flag as a call, for the callers that write isZh(). It reads the in-app language, so
     * it switches together with isZh and every string below.
     */
    @JvmName("isZhNow")
    fun isZh(): Boolean = isZh

    /**
     * Applies the in-app language choice ("en" or "zh"). A null or blank choice (none saved yet)
     * follows the default locale: any "zh" region or script variant, such as "zh-CN", "zh-TW" or
     * "zh-Hant-HK", gives Chinese, and everything else English. (The JVM name differs from the
     * setter of language, which takes the same argument.)
     */
    @JvmName("applyLanguage")
    fun setLanguage(code: String?) {
        language = if (code.isNullOrBlank()) {
            val tag = Locale.getDefault().toLanguageTag().lowercase()
            if (tag.startsWith("zh")) "zh" else "en"
        } else {
            code
        }
    }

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

    /**
     * Phases are matched as exact, case-sensitive strings. Any key not listed, including a
     * misspelling or "canceled" with one l, falls through to ringMigrationHint without an error.
     * Several texts tell the user that recordings are kept, so a renamed key quietly loses that
     * message.
     */
    fun ringMigrationPhase(phase: String): String = when(phase) {
        "uncertain" -> s("Result unconfirmed. Reconnect to verify. For an incorrect or expired code, cancel and generate another on the old device. Case RESET also cancels an unfinished transfer. Connection failure does not mean recordings were erased.",
            "结果未确认。先重新连接验证；码不正确或过期时，在旧端取消并重新生成。也可用盒上RESET取消未完成迁移。不要把连接失败当成录音已被删除。")
        "issued" -> s("One use, valid for 5 minutes. Select the endpoint outside the case, dock with the lid open, tap the round button, then enter this code on the new device. Restarting cancels the code.",
            "码仅可用一次，5分钟内有效。先在盒外拨到要更换的档位，再放入开盖盒、短按圆键，最后在新设备输入此码连接。重启会使码失效。")
        "connecting" -> s("Connecting and checking the selected endpoint…",
            "正在连接并验证所选档位…")
        "ownership" -> s("Ownership could not be confirmed. Use the same account and retry online.",
            "尚未确认这枚戒指属于当前账号，请登录同一账号并联网重试。")
        "migrated" -> s("This device’s binding is verified. Ring recordings are retained.",
            "当前设备的绑定已验证，戒指录音保留。")
        "expired" -> s("Transfer code expired. Generate another on a bound device.",
            "迁移码已过期，请在仍绑定的设备上重新生成。")
        "cancelled" -> s("Transfer code cancelled. Old bindings and recordings remain.",
            "迁移码已取消。旧绑定和录音保留。")
        "cancelling" -> s("Cancelling transfer code…", "正在取消迁移码…")
        "armingErase" -> s("Requesting physical erase confirmation…",
            "正在请求实体清空确认…")
        "eraseArmed" -> s("Not erased yet: triple-tap the ring button within 30 seconds in the powered open case. Removing the Ring cancels confirmation.",
            "尚未清空：请在30秒内于供电开盖盒内连续短按圆键三次。取出戒指会取消确认。")
        "eraseCheck" -> s("Wait for erasure and restart, then add the Ring using first-time pairing. Recovery completes only after binding succeeds. If you did not physically confirm, enter recovery again.",
            "请等待戒指完成清空并重启，再按首次配对步骤重新添加。只有重新绑定成功才算恢复完成；若未进行实体确认，请重新进入恢复。")
        "recoveryReady" -> s("Recovery connected. Check the hardware ID below. Recordings have not been erased.",
            "已连接恢复通道，请核对下方设备编号。录音尚未清空。")
        "invalid" -> s("Enter the full 32 hexadecimal digits; hyphens are allowed.",
            "请输入完整的32位十六进制迁移码，可保留短横线。")
        "issuing" -> s("Requesting transfer authorization…", "正在请求迁移码授权…")
        else -> ringMigrationHint
    }

    /**
     * Every text below is a getter, so s runs again on each read and no result is kept in a field.
     * Each call passes the English text first and the Chinese text second.
     */
    val ringUpdateSection: String
        get() = s("Prototype firmware update", "测试版固件更新")

    val ringUpdateLoading: String
        get() = s("Reading the selected file…", "正在读取所选文件…")

    val ringUpdateChoose: String
        get() = s("Choose firmware file", "选择固件文件")

    val ringUpdateStart: String
        get() = s("Start / resume update", "开始 / 继续更新")

    val ringUpdateCancel: String
        get() = s("Cancel update", "取消更新")

    val ringUpdateRead: String
        get() = s("Check update result", "查询更新结果")

    /**
     * The steps here repeat the ones in the "dock_power_or_busy" reason: select Phone mode, dock
     * in a powered case, release the button. Change both texts together so they stay the same.
     */
    val ringUpdateHint: String
        get() = s("Choose the R7 .bin file supplied for this prototype. Select Phone mode before placing the Ring in its powered case, then release the button. Recording and pointer input pause during the update; the Ring then restarts.",
            "选择研发提供的 R7 .bin 文件。先将戒指拨到手机档，再放入已接电的充电盒并松开圆键。更新时暂停录音和光标，完成后会自动重启。")

    val ringUpdateOffline: String
        get() = s("Ring disconnected. Reconnect to check the result or resume an unfinished upload.",
            "戒指未连接。重新连接后可查询结果，或继续未完成的上传。")

    val ringUpdateVersion: String
        get() = s("Running firmware", "当前固件")

    val ringUpdateTarget: String
        get() = s("Selected file", "所选文件")

    /**
     * Unknown phases recurse once into the "failed" branch, which is matched directly, so the
     * recursion ends after one step. An unexpected phase therefore shows "result unconfirmed" and
     * never a success message. Keys must match exactly; this function uses "canceled" with one l.
     */
    fun ringUpdatePhase(phase: String): String = when(phase) {
        "selected" -> s("File selected. Update has not started.",
            "文件已选好，尚未开始更新。")
        "uploading" -> s("Uploading firmware…", "正在上传固件…")
        "paused" -> s("Upload paused. Reconnect, then resume.",
            "上传已暂停。连接后点继续更新。")
        "verifying" -> s("Checking the uploaded file…",
            "正在检查上传的文件…")
        "erasing" -> s("Preparing update storage…", "正在准备更新空间…")
        "checking" -> s("Checking the Ring…", "正在检查戒指状态…")
        "rebooting" -> s("Waiting for the Ring to restart and confirm its firmware. Keep the case powered.",
            "正在等待戒指重启并确认新固件。保持充电盒通电。")
        "done" -> s("Update complete. The Ring confirmed it is running the selected firmware.",
            "更新完成，戒指已确认运行所选固件。")
        "failed" -> s("Update result is unconfirmed. Check again.",
            "更新结果尚未确认，请重新查询。")
        "canceled" -> s("Update cancelled. Previous firmware kept.",
            "更新已取消，原固件保留。")
        "idle" -> s("Choose a file, then start the update.",
            "选择文件后，再点开始更新。")
        else -> ringUpdatePhase("failed")
    }

    /**
     * Reasons with no branch get the generic message, which asks the user to check, cancel and
     * retry. "dock_power_or_busy", "device_error_2" and "device_error_3" share one message, so
     * they cannot be told apart here. A new reason code needs its own branch to get a specific
     * message.
     */
    fun ringUpdateReason(reason: String): String = when(reason) {
        "update_unavailable" -> s("This Ring firmware does not support this update method.",
            "当前戒指固件尚不支持此更新方式。")
        "dock_power_or_busy",
        "device_error_2",
        "device_error_3" -> s("Update is unavailable now. Remove the Ring, select Phone mode, dock it in a powered case, release the button and wait for recording to finish and battery and temperature to recover.",
            "现在不能更新。请取出戒指、拨到手机档，再放入已接电的充电盒并松开圆键，等待录音结束且电量和温度适合充电后重试。")
        "another_update" -> s("Another update is present on the Ring. Cancel it before choosing a file.",
            "戒指上已有另一份更新。先取消原更新，再选择文件。")
        "invalid_image" -> s("This file cannot be read or is not compatible R7 firmware. Choose the supplied .bin file again.",
            "无法读取此文件，或它不是兼容的 R7 固件。请重新选择研发提供的 .bin 文件。")
        "not_installed" -> s("The Ring is running different firmware. This update did not complete. Select the file and retry.",
            "戒指仍运行其他固件，本次更新未完成。请重新选择文件后重试。")
        "rolled_back" -> s("The new firmware did not pass startup checks. The Ring restored its previous firmware. Keep the file for investigation.",
            "新固件未通过启动检查，戒指已恢复原固件。请保留文件并交由研发检查。")
        "response_timeout"
            -> s("No confirmation from the Ring. Check again, then resume or cancel the update.",
            "未收到戒指确认。请重新查询，再继续或取消更新。")
        "restart_unconfirmed"
            -> s("Restart outcome is unconfirmed. Keep the case powered, reconnect and check the result.",
            "尚未确认重启结果。保持充电盒通电，重新连接后查询结果。")
        "restart_not_accepted" ->
            s("Restart was not confirmed. Check the result, then retry.",
                "尚未确认开始重启。请查询结果后重试。")

        "cancel_unconfirmed" ->
            s("Cancellation was not confirmed. Check again.",
                "取消结果未确认。请重新查询。")

        "write_unconfirmed" ->
            s("Delivery was not confirmed. Check again, then resume or cancel the update.",
                "发送结果未确认。请重新查询，再继续或取消更新。")

        "different_image" ->
            s("The Ring report does not match the selected file. Cancel the update and choose the file again.",
                "戒指回报与所选文件不一致。请先取消更新，再重新选择文件。")

        else -> s("The Ring could not complete the update. Check its status, cancel and retry. If it fails again, keep the file for investigation.",
            "戒指未能完成更新。请查询结果，取消后重试；若再次失败，请保留固件文件交由研发检查。")
    }

    val ringPhonePointer: String
        get() = s("Phone pointer", "手机档光标")

    val ringPointerScope: String
        get() = s("Applies to Phone mode. Voice and Mac mode are unchanged.",
            "只影响手机档。语音和 Mac 档不变。")

    val ringPointerRead: String
        get() = s("Read settings again", "重新读取设置")

    val ringPointerWaiting: String
        get() = s("Waiting for the Ring to confirm…", "正在等待戒指确认…")

    val ringPointerUnknown: String
        get() = s("Current settings are unconfirmed. Connect the Ring and read them again.",
            "尚未确认当前设置，请连接戒指后重新读取。")

    /**
     * Pairs with ringPointerUnknown. This text is for a write with no reply, where the last
     * confirmed value is kept; ringPointerUnknown is for when no value has been confirmed yet.
     */
    val ringPointerFailed: String
        get() = s("Settings were not confirmed. The last confirmed value is kept. Read settings again.",
            "未收到设置确认，上次确认值已保留。请重新读取。")

    val ringPointerUnavailable: String
        get() = s("Optical input is not ready on this Ring firmware. Pointer movement and calibration are unavailable.",
            "此版戒指的光学功能尚未就绪，暂时不能移动或校准光标。")

    val ringPointerCalibrate: String
        get() = s("Calibrate direction", "校准方向")

    val ringPointerCancel: String
        get() = s("Cancel calibration", "取消校准")

    /**
     * This says direction is shared by Phone and Mac, while ringPointerScope says the other
     * settings apply only to Phone mode. Keep both texts in line with each other.
     */
    val ringPointerDirection: String
        get() = s("Wear the Ring and swipe once toward the right of the screen. Direction is saved on the Ring for both Phone and Mac.",
            "戴好戒指，向屏幕右方滑动一次。方向会保存在戒指中，供手机和 Mac 共用。")

    // ── Ring pointer direction calibration / settings ───────────────────────
    fun ringPointerState(state: Int): String = when (state) {
        1 -> s(
            "Lift your finger from the touch window first.",
            "先把手指移开触控窗。"
        )
        2 -> s(
            "Swipe toward the right of the screen, then lift your finger.",
            "向屏幕右方滑一下，然后抬起手指。"
        )
        3 -> s(
            "Reading direction. Lift your finger when the swipe is complete.",
            "正在读取方向，完成滑动后抬起手指。"
        )
        4 -> s(
            "Settings saved on the Ring.",
            "设置已保存在戒指中。"
        )
        // Codes 5, 6 and 10 all say the previous direction or settings were kept. They suit only
        // outcomes where nothing was changed on the Ring.
        5 -> s(
            "Calibration cancelled. Previous direction kept.",
            "校准已取消，原方向保留。"
        )
        6 -> s(
            "Calibration timed out. Previous direction kept. Start again.",
            "校准超时，原方向保留。请重新开始。"
        )
        7 -> s(
            "The swipe did not establish a direction. Swipe straight right and lift your finger.",
            "这次滑动未能确定方向。请向右直滑一次后抬手。"
        )
        // Code 8 reuses ringPointerUnavailable, so both always show the same words. Changing that
        // property changes this prompt too.
        8 -> ringPointerUnavailable
        9 -> s(
            "Calibration is unavailable now. Remove the Ring from its case, release the button and seat the slider in its detent.",
            "现在不能校准。请取出戒指、松开圆键并确认拨杆已到位。"
        )
        10 -> s(
            "Settings could not be saved. Previous settings kept. Read them again and retry.",
            "设置未能保存，原设置保留。请重新读取后重试。"
        )
        else -> ringPointerDirection
    }

    val ringHapticNotice: String
        get() = s(
            "Observe the physical Ring. Vibration does not prove persistence, delivery or completion.",
            "请观察 Ring 的实物反馈。振动不代表保存、送达或任务完成。"
        )

    /**
     * n is inserted unchanged into both texts. The count comes from the caller.
     */
    fun ringLost(n: Int): String = s(
        "Ring storage was full while offline; $n earlier recordings were overwritten",
        "Ring 离线期间存储已满，$n 段较早录音已被覆盖"
    )
    /**
     * The Chinese matches liveVoiceGuideGotIt's; the English differs.
     */
    val ringGotIt: String get() = s("OK", "知道了")

    /**
     * Both texts name the two things to check, Bluetooth on and the Nearby devices permission,
     * before the user retries.
     */
    val ringScanUnavailable: String get() = s(
        "Bluetooth scanning is unavailable. Turn on Bluetooth and allow Nearby devices in Settings, then retry.",
        "无法扫描蓝牙。请打开蓝牙，并在设置中允许附近设备权限后重试。")
    val ringScanEmpty: String get() = s(
        "No Ring found. Open its pairing window, move it closer, then scan again.",
        "未找到 Ring。请打开配对窗口、靠近手机后重新扫描。")
    val ringStopSearch: String get() = s("Stop scanning", "停止扫描")
    val ringCancelConnection: String get() = s("Cancel connection", "取消连接")
    val ringAdd: String get() = s("Add Ring", "添加 Ring")
    val ringAddHint: String get() = s("Put the Ring in its charging case and tap its button once",
        "把 Ring 放进充电盒，短按一次按钮")
    val ringSearching: String get() = s("Searching…", "正在搜索…")
    val ringConnecting: String get() = s("Connecting Ring…", "正在连接 Ring…")
    val ringReady: String get() = s("Ring connected", "Ring 已连接")
    val ringSwitchToPhone: String get() = s(
        "This R2 is in Mac mode. Move its slider to Phone, then reconnect.",
        "这枚 R2 当前在 Mac 档。请拨到手机档，再重新连接。")
    /**
     * The text tells the user that recordings are kept and warns against forgetting the Bluetooth
     * device just to retry. It is separate from ringPairingFailed, which does ask for the device
     * to be removed.
     */
    val ringAuthorizationFailed: String get() = s(
        "Binding not confirmed. Retry the connection. Recordings are preserved; don't forget the Bluetooth device just to retry.",
        "无法确认本账号和这部手机的绑定，请重试连接。录音仍保留；不要仅为重试而在系统蓝牙中忽略设备。")
    val ringNotOwned: String get() = s(
        "This Ring belongs to another account", "这枚 Ring 属于其他账号")
    val ringPairingFailed: String get() = s(
        "Pairing didn't finish. Remove this Ring in Bluetooth settings, then add it again",
        "配对未完成。请在系统蓝牙设置中取消配对这枚 Ring 后重新添加")
    val splashTagline: String get() = s("Connect Claude Code and Codex", "连接 Claude Code 与 Codex")

    // ── Tab bar ─────────────────────────────────────────────────────────────
    val tabHome: String get() = s("Home", "首页")
    val tabChat: String get() = s("Chat", "对话")
    val tabSkills: String get() = s("Skills", "技能")
    val tabSettings: String get() = s("Settings", "设置")
    val headerOpenHome: String get() = s("Open Home drawer", "打开首页侧栏")
    val headerOpenAccount: String get() = s("Open Settings drawer", "打开设置侧栏")

    // ── Chat: Voice ─────────────────────────────────────────────────────────
    val holdToTalk: String get() = s("Hold to Talk", "按住说话")
    val liveVoiceGuideTitle: String get() = s("Hold to speak", "长按说话")
    val liveVoiceGuideBody: String get() = s(
        "Hold the mic — words appear in the box as you speak. Release to keep the draft, then send when you're ready.",
        "按住麦克风，字会一边说一边出现在输入框里。松手后文字留在框里，确认后再发送。")
    /**
     * Its Chinese text matches ringGotIt's, while the English differs ("Got it" versus "OK").
     */
    val liveVoiceGuideGotIt: String get() = s("Got it", "知道了")
    val play: String get() = s("Play", "播放")

    // Chat history
    val history: String get() = s("History", "历史记录")
    val historySent: String get() = s("Sent", "已送达")
    val historyNotSent: String get() = s("Not Sent", "未送达")
    val historyLiveInput: String get() = s("Live Input", "流式输入")
    val historyDictation: String get() = s("Dictation", "听写")

    // Voice recording states and hints
    val transcribing: String get() = s("Transcribing...", "识别中...")
    /**
     * Its Chinese text is the same as transcribing's, so only the English tells the two apart.
     */
    val recognizing: String get() = s("Recognizing...", "识别中...")
    val retry: String get() = s("Retry", "重试")
    val ready: String get() = s("Ready", "就绪")
    val listening: String get() = s("Listening...", "聆听中...")
    val voiceReleaseToSend: String get() = s("Release to Send", "松开发送")

    val voiceNoSessionShort: String get() = s(
        "Current session unavailable; recording not sent", "当前会话不可用，录音未发送")

    val voiceSlideUpToCancel: String get() = s("Slide up to cancel", "上滑取消")
    val voiceReleaseToCancel: String get() = s("Release to cancel", "松开取消")
    val voiceConvertToText: String get() = s("Text", "转文字")
    val voiceReleaseForText: String get() = s("Release for Text", "松开转文字")
    val voiceNoPermission: String get() = s("Microphone permission needed", "需要麦克风权限")
    val voiceTranscribeTimeout: String get() = s("Transcription timed out, try again", "识别超时，请重试")
    val voiceNetworkError: String get() = s("Network error, please retry", "网络错误，请重试")
    /**
     * The 60-second figure is literal text, not read from any limit value. If the recording cap
     * changes, both strings need editing by hand.
     */
    val voiceMaxDuration: String get() = s("Max 60s reached", "已达 60 秒上限")
    val voiceTooShort: String get() = s("Hold longer to talk", "说话时间太短")
    val voiceNoSpeech: String get() = s("No speech detected", "未检测到语音")
    val voiceDeliveryFailed: String get() = s(
        "Message not delivered — try again", "消息未送达，请重试")
    val voiceDeliveryRecovered: String get() = s(
        "Your message was delivered ✓", "刚才那句已送达 ✓")
    /**
     * n is shown over a fixed total of 3, so n = 2 gives "Retrying (2/3)". Nothing here limits n,
     * so n = 4 would read "Retrying (4/3)".
     */
    fun voiceRetryingAttempt(n: Int): String = s(
        "Retrying ($n/3)", "重试中 ($n/3)")
    // Notification title/body for an undelivered message.
    val voiceUndeliveredNotificationTitle: String get() = s(
        "Not delivered · Quanemex", "未送达 · Quanemex")
    val voiceUndeliveredNotificationBody: String get() = s(
        "Your message was not delivered. Tap to check its status.",
        "消息没有送达。点此检查发送状态。")

    // ── Chat: Hardware-card banner ──────────────────────────────────────────
    val hardwareBannerGen: String get() = s("QUANEMEX PIN", "QUANEMEX PIN")
    /**
     * The \n breaks the title onto two lines in both languages.
     */
    val hardwareBannerTitle: String get() = s("Wear\nQuanemex.", "戴上你的\nQuanemex。")
    val hardwareBannerIHaveOne: String get() = s("I have one", "我有一个")
    val hardwareBannerBuyNow: String get() = s("Buy now", "立即购买")

    // ── Chat: Input area ────────────────────────────────────────────────────
    val messagePlaceholder: String get() = s("Message...", "输入消息...")
    val send: String get() = s("Send", "发送")
    val stop: String get() = s("Stop", "停止")
    val ok: String get() = s("OK", "好")

    // ── Chat: Bubble action ─────────────────────────────────────────────────
    val sendFailed: String get() = s("Send failed. Tap to retry.", "发送失败，点击重试")

    // ── Home: Connection status ─────────────────────────────────────────────
    val connecting: String get() = s("Connecting...", "连接中...")
    val authenticating: String get() = s("Authenticating...", "认证中...")
    val reconnecting: String get() = s("Reconnecting...", "重新连接...")
    val disconnected: String get() = s("Disconnected", "已断开")
    val connected: String get() = s("Connected", "已连接")
    val reconnect: String get() = s("Reconnect", "重新连接")

    // ── Home: Connection details ────────────────────────────────────────────
    val allConnected: String get() = s("All Connected", "全部连接")
    val connectionStatus: String get() = s("Connection Status", "连接状态")
    val waiting: String get() = s("waiting", "等待中")
    val statusReady: String get() = s("ready", "就绪")
    val statusOffline: String get() = s("offline", "离线")
    val statusUnavailable: String get() = s("Status unavailable", "未获取状态")
    val confirming: String get() = s("confirming", "正在确认")
    val statusOnline: String get() = s("online", "在线")
    val statusReadOnly: String get() = s("read-only", "只读·需订阅")
    val unknown: String get() = s("unknown", "未知")
    val belmevoAIAgent: String get() = s("Quanemex AI Agent", "Quanemex AI 代理")
    val phoneToServer: String get() = s("Android → Server", "本机 → 服务器")
    val serverToPlugin: String get() = s("Server → Plugin", "服务器 → 插件")
    val pluginToGateway: String get() = s("Plugin → Gateway", "插件 → 网关")
    val readOnlyMode: String get() = s("read-only", "只读模式")
    val paused: String get() = s("paused", "已暂停")

    // ── Home: Building blocks ───────────────────────────────────────────────
    val serverToClaudeCodeMac: String get() = s("Server → Claude Code (Mac)", "服务器 → Claude Code (Mac)")
    val serverToCodexMac: String get() = s("Server → Codex (Mac)", "服务器 → Codex (Mac)")
    val serverToGrokMac: String get() = s("Server → Grok Build (Mac)", "服务器 → Grok Build (Mac)")

    // ── Wizard / Connection status ──────────────────────────────────────────
    val cannotReachServer: String get() = s("Cannot reach server. Check your internet connection.", "无法连接服务器，请检查网络连接。")
    val connectingToQuanemexAI: String get() = s("Connecting to Quanemex AI agent...", "正在连接 Quanemex AI...")
    val openClawOffline: String get() = s("OpenClaw offline \u2014 make sure it's running", "OpenClaw offline — make sure it's running")
    val bridgeOffline: String get() = s("belmevo-bridge offline — make sure it's running", "belmevo-bridge offline — make sure it's running")

    // ── Mode names ──────────────────────────────────────────────────────────
    val modeQuanemexAI: String get() = s("Quanemex AI", "Quanemex AI")
    val modeNextAgent: String get() = s("Next Agent", "Next Agent")
    val modeMyOpenClaw: String get() = s("My OpenClaw", "My OpenClaw")
    val modeMyHermes: String get() = s("My Hermes", "My Hermes")
    val modeManagedAI: String get() = s("Managed AI", "托管 AI")
    val modeYourOwnAI: String get() = s("Your Own AI", "自建 AI")
    val modeAnyOpenAI: String get() = s("Any OpenAI", "任意 OpenAI")

    // ── Settings ────────────────────────────────────────────────────────────
    val settings: String get() = s("Settings", "设置")
    val account: String get() = s("Account", "账户")
    val settingsAccountCloud: String get() = s("Account & Cloud", "账户与云")
    val signOut: String get() = s("Sign Out", "退出登录")

    // Account switcher
    val switchAccount: String get() = s("Switch Account", "切换账号")
    val addAccount: String get() = s("Add Account", "添加账号")
    val signOutAndRemove: String get() = s("Sign out & remove", "退出并移除")
    val currentAccount: String get() = s("Current Account", "当前账号")
    val accountSwitchFailed: String get() = s("Switch failed. Please try again.", "切换失败，请重试")

    val connectionMode: String get() = s("Connection Mode", "连接模式")
    val tokenUsage: String get() = s("TOKEN USAGE", "用量")
    val subscription: String get() = s("Subscription", "订阅")
    val plan: String get() = s("Plan", "套餐")
    val status: String get() = s("Status", "状态")
    val dataPrivacy: String get() = s("Data & Privacy", "数据与隐私")
    val clearChatHistory: String get() = s("Clear Chat History", "清除聊天记录")
    val exportData: String get() = s("Export Data", "导出数据")
    val languageLabel: String get() = s("Language", "语言")

    // Text size
    val textSize: String get() = s("Text Size", "字号")
    val textSizeStandard: String get() = s("Standard", "标准")
    val textSizeLarge: String get() = s("Large", "大")
    val textSizeExtraLarge: String get() = s("Extra Large", "超大")
    val textSizePreview: String get() = s("Preview", "字号预览")
    val developer: String get() = s("Developer", "开发者")
    val developerMode: String get() = s("Developer Mode", "开发者模式")
    val about: String get() = s("About", "关于")
    val version: String get() = s("Version", "版本")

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

    /**
     * Each property uses a getter with no backing field, so its text is produced on every read
     * rather than stored. The embedded \n splits the placeholder into two lines in both languages.
     * The SOUL.md file name is left untranslated in both languages.
     */
    val agentCreatePersonalityPlaceholder: String get() = s(
        "Describe the agent's personality and behavior...\nThis becomes the SOUL.md that defines the agent",
        "描述智能体的性格和行为方式...\n这将作为 SOUL.md 定义智能体的人设"
    )
    val agentCreateMemory: String get() = s("Initial Memory", "初始记忆 (MEMORY)")
    val agentCreateMemoryPlaceholder: String get() = s(
        "Initial info for the agent to remember...\ne.g. user preferences, background context",
        "智能体需要记住的初始信息...\n例如用户偏好、背景知识等"
    )
    val agentCreateCancel: String get() = s("Cancel", "取消")
    val agentCreateCreate: String get() = s("Create", "创建")
    val agentTemplateEnglishTeacher: String get() = s("English Teacher", "英语老师")

    val agentTemplateWorkAssistant: String get() = s("Work Assistant", "工作助手")

    val agentTemplateFriendlyCompanion: String get() = s("Friendly Companion", "暖心伙伴")

    val agentTemplateCreativeWriter: String get() = s("Creative Writer", "创意写手")

    val agentTemplateStudyTutor: String get() = s("Study Tutor", "学习导师")

    val chatModelTitle: String get() = s("AI Model", "AI Model")
    val chatCurrent: String get() = s("Current", "Current")
    val chatAttachPhotos: String get() = s("Photos", "Photos")
    val chatAttachFiles: String get() = s("Files", "Files")
    val chatAttachCamera: String get() = s("Camera", "拍照")
    val chatActionSelectText: String get() = s("Select Text", "选择文本")
    val chatActionQuote: String get() = s("Quote", "引用")
    val chatActionResend: String get() = s("Resend", "重新发送")

    val chatSelectTextDone: String get() = s("Done", "完成")
    val chatSendFailedTitle: String get() = s("Message not sent", "消息未发送")
    val chatSendFailedMessage: String get() = s(
        "This message failed to send. Resend or delete it?",
        "这条消息发送失败。重新发送还是删除？"
    )

    val chatDeleteConfirmTitle: String get() = s("Delete message?", "删除消息？")
    val chatDeleteConfirmMessage: String get() = s(
        "This message will be removed from this device.",
        "这条消息将从本机移除。"
    )

    val chatFileExpired: String get() = s("File expired", "File expired")
    /**
     * This is a format string and needs one integer argument for %d. For example, formatting with
     * 72 gives "File too large (72 MB). Maximum size is 50 MB." The 50 MB figure is literal text,
     * not a parameter. Passing a non-integer to %d throws IllegalFormatConversionException.
     */
    val chatFileTooLarge: String get() = s("File too large (%d MB). Maximum size is 50 MB.", "File too large (%d MB). Maximum size is 50 MB.")
    val chatMonthlyUsageUsedUp: String get() = s(
        "This month's Quanemex AI usage is used up. Upgrade, or wait until next month.",
        "本月 Quanemex AI 额度已用完。请升级，或等到下个月。"
    )
    val noInstanceForMode: String get() = s(
        "Not connected. Check your subscription, or make sure OpenClaw / Hermes is running.",
        "未连接。请检查订阅，或确认 OpenClaw / Hermes 是否在运行。"
    )
    val connectedOnOther: String get() = s(
        "Your account is connected on another device.",
        "您的账户已在其他设备上连接。"
    )
    val loginDevicesTitle: String get() = s("Login Devices", "登录设备")

    val loginDevicesSubtitle: String get() = s(
        "Manage signed-in devices. One computer is used as yours; if you have more than one, choose where new Claude Code and Codex sessions go.",
        "管理已登录设备。只有一台电脑时它就是你的电脑；多台时再在这里选择 Claude Code 和 Codex 的新会话发到哪台。"
    )

    val currentControlComputer: String get() = s("Current Control Computer", "当前控制电脑")

    val otherComputers: String get() = s("Other Computers", "其他电脑")

    val phonesAndTablets: String get() = s("Phones and Tablets", "手机与平板")

    val currentControl: String get() = s("Current", "当前控制")

    val noCurrentControlComputer: String get() = s("Choose computer", "选择电脑")

    val noLoginComputer: String get() = s(
        "No computer is signed in yet. Open Quanemex on a computer with this account.",
        "还没有电脑登录。在电脑上打开 Quanemex 并登录同一账号。"
    )

    /**
     * Unlike the properties, these functions insert the name with Kotlin string templates when
     * called, so the result needs no further formatting. Any % in the name stays literal. The
     * Chinese text wraps the name in 「」 corner brackets, while the English text uses no quotes.
     */
    fun agentSwitchComputerTitle(name: String): String = s(
        "Switch to $name?",
        "切换到「$name」？"
    )

    /**
     * This text matches switchControlComputerMessage in saying existing sessions stay on their
     * original computer. Keep the two in step when editing either.
     */
    val agentSwitchComputerMessage: String get() = s(
        "Claude Code, Codex, Grok and Cursor will all use this computer. Existing conversations and running tasks will stay on their original computer. Only bridges linked to this account will be used; the bridge account on the computer will not change.",
        "Claude Code、Codex、Grok 和 Cursor 将一起改用这台电脑。已有会话和正在运行的任务会留在原电脑。只会使用连接当前账号的桥，不会更改电脑上桥的账号。"
    )

    val agentSwitchComputerConfirm: String get() = s("Switch computer", "切换电脑")

    val switchComputer: String get() = s("Switch", "切换")

    val useThisComputer: String get() = s("Use this", "使用这台")

    val switchControlComputer: String get() = s("Switch control computer?", "切换控制电脑？")

    val useControlComputer: String get() = s("Use this computer?", "使用这台电脑？")

    /**
     * The name is wrapped in curly quotes in both languages. An empty name yields a pair of empty
     * quotes.
     */
    fun switchControlComputerMessage(name: String): String = s(
        "New sessions will go to “$name”. Claude Code and Codex switch together; existing sessions stay with their original computer.",
        "新会话将发送到“$name”。Claude Code 和 Codex 会一起切换；已有会话仍保留在原电脑。"
    )

    /**
     * The reason is inserted as given and is not translated. An English reason will appear inside
     * the Chinese text unchanged.
     */
    fun switchControlComputerFailed(reason: String): String = s(
        "Failed to switch computer: $reason",
        "切换失败：$reason"
    )

    /**
     * The same name can appear here and in newSessionsComputer. The first describes where an
     * existing session lives, the second where new sessions are sent.
     */
    fun sessionComputer(name: String): String = s(
        "Session computer: $name",
        "会话所在电脑：$name"
    )

    fun newSessionsComputer(name: String): String = s(
        "New-session computer: $name",
        "新会话电脑：$name"
    )

    val online: String get() = s("Online", "在线")

    val loginDeviceThisDevice: String get() = s("This device", "本机")

    val loginDeviceUnknownName: String get() = s("Unknown device", "未知设备")

    val loginDeviceNeverSeen: String get() = s("Never", "从未")

    val platformIOS: String get() = s("iPhone", "iPhone")

    val platformAndroid: String get() = s("Android", "Android")

    /**
     * The trailing space in both languages separates this prefix from whatever text is appended
     * after it. Trimming it would run the two together.
     */
    val loginDeviceLastActivePrefix: String get() = s("Last active ", "最后活跃 ")

    val revokeThisDevice: String get() = s("Sign out current device", "退出当前设备")

    val revokeOtherDevice: String get() = s("Sign out this device", "退出该设备")

    val loginDevicesEmpty: String get() = s("No other devices", "暂无其他设备")

    val loginDevicesLoadFailed: String get() = s("Couldn't load devices", "无法加载设备")

    val kickedTitle: String get() = s("Disconnected", "已断开连接")

    val kickedBody: String get() = s(
        "Your account was signed in on another device, so this device has been disconnected.",
        "你的账号已在另一台设备登录，此设备已断开连接。"
    )

    val sessionExpiredTitle: String get() = s("Session Expired", "会话已过期")
    val sessionExpiredBody: String get() = s(
        "Your account password was changed. Please sign in again.",
        "你的账号密码已修改，请重新登录。"
    )

    val kickedReLogin: String get() = s("Sign in again", "重新登录")

    val appeal: String get() = s("Appeal", "申诉")

    val appealSubmitting: String get() = s("Submitting…", "提交中…")

    val appealSubmitted: String get() = s("Submitted — we'll contact you soon.", "已提交，我们会尽快联系你。")

    val appealFailed: String get() = s("Couldn't submit. Please try again.", "提交失败，请重试。")
    val changePassword: String get() = s("Change Password", "修改密码")
    val changePasswordSubtitle: String get() = s("Other devices will be signed out", "其他设备将退出登录")
    val changePasswordNewLabel: String get() = s("New password", "新密码")
    val changePasswordCurrentLabel: String get() = s("Current password", "当前密码")
    val changePasswordCurrentIncorrect: String get() = s("Current password is incorrect", "当前密码错误")

    val changePasswordMismatch: String get() = s("Passwords do not match", "两次输入的密码不一致")

    /**
     * Both languages ask for the same literal word DELETE, so the text to type does not change
     * with the language.
     */
    val deleteAccountTypeToConfirm: String get() = s("Type DELETE to confirm", "输入 DELETE 确认")
    val deleteForever: String get() = s("Delete Forever", "永久删除")

    val changePasswordSubmit: String get() = s("Update Password", "更新密码")
    val changePasswordSubmitting: String get() = s("Updating…", "更新中…")
    val changePasswordSuccess: String get() = s("Password updated. Other devices have been signed out.", "密码已更新，其他设备已退出登录。")
    val changePasswordFailed: String get() = s("Couldn't update password. Please try again.", "更新失败，请重试。")
    /**
     * The minimum length of 8 is stated in both languages. Change both together.
     */
    val changePasswordTooShort: String get() = s("Password must be at least 8 characters.", "密码至少 8 位。")
    val setupGateTitle: String get() = s("Connect OpenClaw", "连接 OpenClaw")

    /**
     * This is a format string with a single %s. For example, formatting with "Chat" gives "Chat
     * requires an OpenClaw connection. Choose how you'd like to use your Quanemex." Supplying no
     * argument throws MissingFormatArgumentException.
     */
    val setupGateBodyTemplate: String get() = s(
        "%s requires an OpenClaw connection. Choose how you'd like to use your Quanemex.",
        "%s 需要 OpenClaw 连接，请选择使用方式。"
    )

    val setupOptionQuanemexAISubtitle: String get() = s("Subscription required, zero config", "订阅后即用，无需配置")

    val setupOptionMyOpenClawSubtitle: String get() = s("Free forever, bring your own AI", "永久免费，自带 AI")

    val loginFailed: String get() = s("Login failed", "登录失败")

    val networkError: String get() = s("Network error", "网络错误")

    val unknownError: String get() = s("Unknown error", "未知错误")

    val back: String get() = s("Back", "返回")

    val loading: String get() = s("Loading...", "加载中...")

    val add: String get() = s("Add", "添加")

    val yes: String get() = s("Yes", "是")

    val no: String get() = s("No", "否")

    val notLoggedIn: String get() = s("Not logged in", "未登录")

    val dictionarySubtitle: String get() = s("Improve STT accuracy", "提高语音识别准确率")

    val notifications: String get() = s("Notifications", "通知")

    val notificationsSubtitle: String get() = s("Push and alerts", "推送与提醒")

    val dataPrivacySubtitle: String get() = s("Cache and analytics", "缓存与统计")

    val guide: String get() = s("Guide", "使用指南")

    val guideSubtitle: String get() = s("Getting Started", "快速入门")

    val aboutSubtitle: String get() = s("Version info & legal", "应用版本与法律")

    val debugLog: String get() = s("Debug Log", "调试日志")

    val debugLogSubtitle: String get() = s("Developer log output", "开发者日志")

    val voiceHistory: String get() = s("Voice History", "语音历史")

    val voiceHistorySubtitle: String get() = s("Past recordings", "历史录音")

    val dictionary: String get() = s("Dictionary", "自定义词典")

    val moreSettings: String get() = s("More Settings", "更多设置")

    val moreSettingsSubtitle: String get() = s("Feedback · Text Size · Privacy · About", "反馈 · 字号 · 隐私 · 关于")

    val skillsSettingsSubtitle: String get() = s("Device · Cloud", "设备技能 · 云端技能")

    val addComputer: String get() = s("Add computer", "添加电脑")

    val computerConnectionGuide: String get() = s(
        "Install and open Quanemex on the computer, then sign in with the same Quanemex account as your phone. It will appear here automatically. No other Agent is required.",
        "在要添加的电脑上安装并打开 Quanemex，登录与手机相同的 Quanemex 账号。电脑会自动出现在这里，无需接入其他 Agent。"
    )

    val downloadComputerApp: String get() = s("Get Quanemex for your computer", "获取电脑版 Quanemex")

    val computerNotVisible: String get() = s(
        "Computer missing? Check the Quanemex account on both devices and make sure the computer is online, signed in and its connection is enabled.",
        "没有看到电脑？请核对两端的 Quanemex 账号，并确认电脑已联网、没有退出账号或停用连接。"
    )

    val agentAccountScope: String get() = s("Services for this account", "当前账号的服务")

    val agentChooseComputer: String get() = s("Choose the computer for your Agent", "先选择要接入 Agent 的电脑")

    val agentTerminalSetup: String get() = s(
        "No desktop app? Connect using the terminal",
        "没有电脑版 App？使用终端接入"
    )

    fun agentOnComputer(name: String): String = s("Connect on $name", "接入到「$name」")

    // ── Agent setup ───────────────────────────────────────────

    /** Page subtitle: tells the user where to do the install on the computer. */
    fun agentSetupSteps(agent: String, computer: String): String = s(
        "On $computer, open Quanemex → Agent Control → $agent. If needed, install $agent and sign in to its account, then choose Install & Connect. This page updates when connected.",
        "在「$computer」打开 Quanemex → Agent Control → $agent。如尚未安装 $agent，先完成安装和它自己的账号登录，再点「安装并连接」。完成后这里会自动更新。",
    )

    val agentNotLinkedTitle: String
        get() = s(
            "This computer isn't connected to Quanemex yet",
            "这台电脑还没连上 Quanemex",
        )

    /**
     * In Chinese the computer name is wrapped in 「」, so a name passed with its own quotes would
     * show them twice.
     */
    fun agentNotLinkedBody(agent: String, computer: String): String = s(
        "$agent on $computer isn't linked to this account. On that computer, open Quanemex → Agent Control → $agent and choose Install & Connect.",
        "「$computer」上的 $agent 还没连接当前账号。在这台电脑打开 Quanemex → Agent Control → $agent，点「安装并连接」。",
    )

    val agentConnectAction: String
        get() = s("Connect", "去连接")

    val agentRefreshStatus: String
        get() = s("Refresh status", "刷新状态")

    /**
     * This is lowercase so it reads correctly when used as the computer argument mid-sentence, as
     * in "On this computer, open Quanemex…".
     */
    val agentThisComputer: String
        get() = s("this computer", "这台电脑")

    /** Friendly status line for one engine row. */
    fun agentSetupStatus(status: String): String = when (status) {
        "connected" -> s("Connected · Online", "已接入 · 在线")
        "offline" -> s("Connected · Offline", "已接入 · 离线")
        "notConnected" -> s("Not connected", "尚未接入")
        else -> s("Status unavailable", "暂时无法获取状态")
    }

    /** Label for connecting an agent. */
    val addConnection: String
        get() = s("Connect an Agent", "接入 Agent")

    /** Prompt shown when nothing is bound yet. */
    val bindPromptTitle: String
        get() = s("No connection yet", "还没有可用的连接")
    /**
     * This text points to the switcher, which matches the bindPromptGoSwitch action label. Keep
     * the two in step if either is renamed.
     */
    val bindPromptMessage: String
        get() = s(
            "You haven't connected anything yet. Open the switcher at the top to subscribe to Quanemex AI, connect your own OpenClaw / Hermes, or pair a hardware device before sending.",
            "你还没有绑定任何连接。请在上方的「切换」里订阅 Quanemex AI、连接你自己的 OpenClaw / Hermes，或配对硬件设备后再发送。",
        )
    val bindPromptGoSwitch: String
        get() = s("Open Switcher", "去切换")
    val bindPromptCancel: String
        get() = s("Cancel", "取消")

    val renewsOn: String
        get() = s("Renews on", "续费日期")

    val subscriptionCanceling: String
        get() = s("Cancels at period end", "将在到期时取消")

    val manageInAppStore: String
        get() = s("Manage in App Store", "在 App Store 管理")

    val managePayment: String
        get() = s("Manage payment and subscription", "管理付款与订阅")

    val subscriptionRenew: String
        get() = s("Renew subscription", "续订套餐")

    val subscriptionPeriodEnds: String
        get() = s("Subscription period ends", "订阅周期结束于")

    /**
     * This shares the five-hour wording with subscriptionUsageWindow, but the Chinese texts
     * differ. Changing one does not change the other.
     */
    val billingWindow: String
        get() = s("5 hr window", "5 小时用量")

    val currentSubscriptionPlan: String
        get() = s("Current plan", "当前套餐")
    val subscriptionAccessActive: String
        get() = s("Active", "有效")
    val subscriptionRenewalOff: String
        get() = s("Renewal off", "续订已关闭")
    val subscriptionUsageWindow: String
        get() = s("5-hour usage", "5 小时额度")
    val subscriptionUsageMonthly: String
        get() = s("Monthly usage", "本月额度")
    val pastSubscriptions: String
        get() = s("Past subscriptions", "过往订阅")
    /**
     * The date is inserted as an already formatted string. No date formatting happens here.
     */
    fun subscriptionAccessUntil(date: String): String =
        s("Access until $date", "有效期至 $date")
    fun subscriptionPeriodEndDate(date: String): String =
        s("Period end date $date", "周期结束日期 $date")
    /**
     * Hours and minutes are printed as passed, with no padding or clamping. For example, 2 and 5
     * give "Resets in 2h 5m", so the caller must split the total duration first.
     */
    fun subscriptionResetsIn(hours: Long, minutes: Long): String =
        s("Resets in ${hours}h ${minutes}m", "$hours 小时 $minutes 分钟后重置")
    /**
     * The percent is inserted unchanged, so a value above 100 or below 0 shows as is.
     */
    fun subscriptionPercentUsed(percent: Int): String =
        s("$percent% used", "$percent% 已用")

    /**
     * The English says "Monthly" while the Chinese reads "this month's usage". The pair is not a
     * literal translation.
     */
    val billingMonthly: String
        get() = s("Monthly", "本月用量")

    /**
     * Matching is exact and case-sensitive. Both "canceled" and "cancelled" give the same text,
     * and so do "none" and "inactive". "canceling" means auto-renewal is off, not that access has
     * ended. Any other value falls to a neutral "unknown" text rather than failing.
     */
    fun billingState(state: String): String = when (state) {
        "active" -> s("Active", "有效")
        "expired" -> s("Expired", "已到期")
        "incomplete" -> s("Payment incomplete", "付款未完成")
        "paused" -> s("Subscription paused", "订阅已暂停")
        "unpaid" -> s("Unpaid", "尚未付款")
        "canceled" -> s("Canceled", "已取消")
        "none" -> s("No subscription", "未订阅")
        "inactive" -> s("No subscription", "未订阅")
        "canceling" -> s("Auto-renewal off", "已关闭自动续订")
        "cancelled" -> s("Canceled", "已取消")
        "past_due" -> s("Payment past due", "付款逾期")
        else -> s("Subscription status unknown", "订阅状态待确认")
    }

    val subscriptionChecking: String
        get() = s("Checking subscription…", "正在确认订阅…")
    val subscriptionRetry: String
        get() = s(
            "Couldn't check subscription. Tap to retry",
            "暂时无法确认订阅，点击重试",
        )

    /** Empty-state headline. */
    val chatReadyTitle: String
        get() = s("What would you like to do?", "今天想做些什么？")

    /** Shown while the conversation history loads. */
    val chatLoadingHistory: String
        get() = s("loading history...", "加载历史...")

    // ── Chat error strings ───────────────────────────────────

    /** History could not be loaded because the network is unavailable. */
    val chatHistoryReadOffline: String
        get() = s(
            "Network unavailable. Couldn't load this conversation. Tap to retry",
            "网络不可用，暂时读不到这场对话，点按重试",
        )

    /** Quanemex did not respond while loading history. */
    val chatHistoryReadNotResponding: String
        get() = s(
            "Quanemex isn't responding. Couldn't load this conversation. Tap to retry",
            "Quanemex 暂时没有响应，读不到这场对话，点按重试",
        )

    /** OpenClaw on the user's computer is offline while loading history. */
    val chatHistoryReadAgentOffline: String
        get() = s(
            "OpenClaw on your computer is offline. Couldn't load this conversation. Tap to retry",
            "电脑上的 OpenClaw 离线，暂时读不到这场对话，点按重试",
        )

    // ── Usage Stats (Voice Input) ────────────────────────────

    val usageStats: String
        get() = s("Usage Stats", "使用统计")
    val usageVoiceTitle: String
        get() = s("Voice Input", "语音输入")
    fun usageSaved(time: String): String =
        s("Quanemex saved you $time of typing", "Quanemex 帮你省下 $time 打字时间")
    /**
     * The "+" is added here, so n must not already carry a sign. For example, "12" becomes "+12
     * this month".
     */
    fun usageThisMonth(n: String): String = s("+$n this month", "本月 +$n")
    /**
     * "PIN" is the hardware source. Both counts arrive preformatted as strings.
     */
    fun usageSourceSplit(ble: String, app: String): String =
        s("PIN $ble / Phone $app", "硬件 PIN $ble / 手机 $app")
    val usageStreak: String
        get() = s("Streak", "连续使用")
    /**
     * For example, 3 gives "3d" in English and "3 天" in Chinese.
     */
    fun usageDays(n: Int): String = s("${n}d", "$n 天")
    val usageVoiceCount: String
        get() = s("Voice Notes", "语音条数")
    val usageAvgPerNote: String
        get() = s("Avg / Note", "平均每条")
    val usageThisMonthLabel: String
        get() = s("This Month", "本月")
    val usageTimeSaved: String
        get() = s("Time Saved", "节约时间")
    val usageEmpty: String
        get() = s(
            "Start talking — your usage story shows up here",
            "开始用语音输入，这里会记录你的使用轨迹",
        )
    val usageLoadFailed: String
        get() = s("Couldn't load stats", "统计加载失败")

    // ── Usage Stats (Coding) ─────────────────────────────────

    val usageCodingTitle: String
        get() = s("Coding", "编程")
    val usageActiveDaysLabel: String
        get() = s("Active Days", "活跃天数")
    val usageSessionsLabel: String
        get() = s("Sessions", "会话")
    val usageLongestStreakLabel: String
        get() = s("Longest", "最长连续")

    /** Engine-split line, e.g. "Claude Code 14 · Codex 3 · Grok 2" — caller passes per-engine segments. */
    fun usageEngineSplit(parts: List<String>): String = parts.joinToString(" · ")

    /**
     * The model name is inserted unchanged in both languages.
     */
    fun usageFavModel(model: String): String = s("Favorite $model", "最爱 $model")

    // ── Usage Stats — App screen ─────────────────────────────

    /** Hero line: time saved by voice input instead of typing. */
    fun usageSavedHero(time: String): String =
        s("Quanemex saved you $time of typing", "Quanemex 帮你省下 $time 打字时间")
    /** Unit suffix for the spoken-words number ("1,284 字" / "1,284 words"). */
    val usageCharsUnit: String
        get() = s("words", "字")
    val usageAppTitle: String
        get() = s("Usage", "使用")
    val usageCurrentStreakLabel: String
        get() = s("Streak", "连续")
    val usageMonthActiveLabel: String
        get() = s("This Month", "本月活跃")

    /** Usage heatmap cell tap. */
    val usageHeatToday: String
        get() = s("Today", "今天")

    /**
     * Heatmap detail line, e.g. "06-05 · 3 words · 12 turns".
     * Counts are the cell's per-day values.
     */
    fun usageHeatDetail(date: String, voice: Int, coding: Int): String =
        s("$date · $voice words · $coding turns", "$date · 语音 ${voice}字 · 编程 ${coding}轮")

    /** Detail line splitting coding turns by engine: "06-05 · CC 12 · Codex 3 turns". */
    fun usageHeatDetailEngines(date: String, cc: Int, codex: Int): String =
        usageHeatDetailSelected(date, listOf("CC" to cc, "Codex" to codex))

    /** Detail line for whichever engines are currently selected, in order. */
    fun usageHeatDetailSelected(date: String, parts: List<Pair<String, Int>>): String {
        // In Chinese each engine segment carries its own 轮 unit. In English the counts stay bare
        // and one "turns" is added at the end, so parts ("CC", 12), ("Codex", 3) with date "06-05"
        // give "06-05 · CC 12 · Codex 3 turns" or "06-05 · CC 12轮 · Codex 3轮". Segments keep the
        // order of the list.
        val segs = parts.joinToString(" · ") { (e, n) ->
            if (isZh()) "$e ${n}轮" else "$e $n"
        }
        // The date always leads, joined with " · ". Only the English form appends a trailing unit.
        return if (isZh()) "$date · $segs" else "$date · $segs turns"
    }

    val usageHeatNoActivity: String
        get() = s("No activity", "无活动")

    // Engine display names (product names, not localized).
    val usageEngineCC: String get() = "Claude Code"
    /**
     * These names return fixed strings and bypass s entirely, so they never vary with language.
     */
    val usageEngineCodex: String get() = "Codex"
    val usageEngineGrok: String get() = "Grok"
    val usageEngineCursor: String get() = "Cursor"

    // Account and data settings subtitles
    val signOutSubtitle: String get() = s("Sign out of your account", "退出当前账户")
    val deleteAccountSubtitle: String get() = s("Permanently delete your account", "永久删除您的账户")
    val clearChatHistorySubtitle: String get() = s("Remove all local messages", "删除所有本地消息")
    val exportDataSubtitle: String get() = s("Download a copy of your data", "下载您的数据副本")
    val developerModeSubtitle: String get() = s("Show debug controls and log", "显示调试控件和日志")

    // ── Onboarding guide ─────────────────────────────────────

    val guideContinue: String get() = s("Continue", "继续")
    val guideGetStarted: String get() = s("Get Started", "开始使用")
    val guideChooseLanguage: String get() = s("Choose Language", "选择语言")

    val guideWelcomeHello: String get() = s("Hello — we're the Quanemex team.", "你好，我们是 Quanemex 团队。")
    val guideWelcomeTitle: String get() = s("Use your own agents from anywhere.", "离开电脑，继续用你的 Agent。")
    val guideWelcomeBody: String get() = s("Computer, phone, and ring stay connected.", "电脑、手机和戒指连在一起。")
    /**
     * Both arguments are the same English text, so the tagline reads in English whichever language
     * is chosen.
     */
    val guideTagline: String get() = s("Tap. Speak. Dispatch.", "Tap. Speak. Dispatch.")

    val guideRemoteTitle: String get() = s("Control your Mac from your phone.", "从手机控制你的电脑。")
    val guideRemoteBody: String get() = s("Find it in the left drawer. Watch first, then click and type.", "入口在左侧抽屉。先看画面，允许后就能键鼠。")
    val guideRemoteDrawerCaption: String get() = s("In the left drawer", "在左侧抽屉里")
    val guideRemoteWatch: String get() = s("Watch the screen live", "实时看画面")
    val guideRemoteWatchDesc: String get() = s("Watch progress away from the desk.", "离开座位也能盯着进度。")
    val guideRemoteInput: String get() = s("Keyboard and mouse", "键鼠接管")
    val guideRemoteInputDesc: String get() = s("Tap, scroll, and type as if you were there.", "点、滑、打字，像坐在电脑前。")
    val guideRemoteAccount: String get() = s("Same account is enough", "同一账号即可")
    val guideRemoteAccountDesc: String get() = s("A Mac already signed in to this account does not need another grant.", "已登录的这台 Mac 不用再单独授权。")
    val guideRemoteJump: String get() = s("Jump to your agent", "跳到自己的 Agent")
    val guideRemoteJumpDesc: String get() = s("Open Claude Code, Codex, Grok, or Cursor from the picture.", "一键打开画面上的 Claude Code、Codex、Grok 或 Cursor。")

    val guidePrivacyTitle: String get() = s("Your agents run on your own computer.", "你的 Agent，跑在你自己的电脑上。")

    // ── 新手引导 ───────────────────────────────────────────

    // 隐私说明：不训练模型、不出售、不分享；本机 Agent 可选端到端加密；Quanemex Pro 经过云端。
    val guidePrivacyBody: String
        get() = s(
            "We don't train on your conversations, sell them, or share them. Content sent to agents on your computer (Claude Code, Codex, Cursor, Grok) supports optional end-to-end encryption; you can turn it on in Settings under Advanced Privacy. Quanemex Pro is hosted, so those commands go through the cloud — we say that plainly.",
            "我们不拿对话训练模型，不卖，不共享。发给电脑上 Agent（Claude Code、Codex、Cursor、Grok）的内容支持可选的端到端加密，可在设置「高级隐私」里开启。如果使用 Quanemex Pro 托管，指令会经过云端——这一点我们讲清楚。",
        )

    // 选择 Agent
    val guidePickTitle: String get() = s("Pick an agent you already use. We'll help you connect it.", "选一个你在用的 Agent，我们帮你接上。")
    val guidePickSubtitle: String get() = s("It's fine if you don't have one yet.", "还没有也没关系。")
    /**
     * Unlike its neighbours, this text is a plain literal, so it reads the same in every language.
     */
    val guidePickQuanemexKicker: String get() = "Next Generation AI"
    val guidePickQuanemexDesc: String get() = s("Command Claude Code, Codex, Grok, and Cursor together.", "同时指挥 Claude Code、Codex、Grok、Cursor。")

    // 推荐安装 Mac 端 Quanemex
    val guideMacRecommendTitle: String get() = s("Strongly recommend Quanemex for Mac", "强烈建议装 Mac 端 Quanemex")
    val guideMacBridgeTitle: String get() = s("One-click bridge setup", "一键装桥，轻松连接")
    val guideMacBridgeBody: String get() = s("One tap installs the bridge. No manual configuration.", "点一下，自动装好桥，不用手动配置。")
    val guideMacAgentTitle: String get() = s("Try Quanemex Agent directly", "直接体验 Quanemex Agent")
    val guideMacAgentBody: String get() = s("Let Quanemex work on your computer, keeping your privacy protected.", "在电脑上，让 Quanemex 帮你做事，隐私不泄露。")
    val guideMacDevicesTitle: String get() = s("One account, connected devices", "同一账号，多端互联")
    val guideMacDevicesBody: String get() = s("Connect your phone and computer to unlock remote control.", "手机、电脑连在一起，解锁远程控制。")
    val guideMacInstalled: String get() = s("I’ve installed it", "我已装好")
    /**
     * The chip and OS floor are written into both language texts, not built from values.
     */
    val guideMacInstallRequirements: String get() = s("Apple Silicon · macOS 14 or later", "Apple 芯片 · macOS 14 或更新版本")
    val guideMacInstallCopyLink: String get() = s("Copy download link", "复制下载链接")
    val guideMacInstallLinkCopied: String get() = s("Copied to clipboard", "已复制到剪贴板")

    // 模式卡：本地模型
    val guideModeHermesLocal: String get() = s("Connect your own local model", "连接你自己的本地模型")

    // MARK: - 新手引导分页
    // 语音对话介绍
    val guideVoiceFirstTitle: String get() = s("Speak Naturally,\nGet Instant Response", "自然对话，即时回应")
    val guideVoiceFirstDesc: String get() = s("No typing, no screen needed.\nPress and speak — your AI hears and responds.", "不需要打字，不需要看屏幕。\n按住说话，AI 听懂你、回应你。")

    // AI 能力总览
    val guideAiCapTitle: String get() = s("Remembers You,\nActs for You", "记住你，帮你做事")
    val guideAiCapSubtitle: String get() = s("More than answers — your partner in action", "不只是回答问题，更是你的行动伙伴")
    val guideRemembersTitle: String get() = s("Remembers Everything", "记住你的一切")
    val guideRemembersDesc: String get() = s("Remembers people, events, and preferences for weeks", "记住你说过的人、事、偏好，持续数周不忘")
    val guideRemindersTitle: String get() = s("Smart Reminders", "智能提醒")
    val guideRemindersDesc: String get() = s("Say \"remind me at 3pm tomorrow\" and get a push notification on time", "对话中说\"明天下午三点提醒我\"，到时推送到手机")
    val guidePhoneSkillsTitle: String get() = s("Phone Skills", "调用手机能力")
    val guidePhoneSkillsDesc: String get() = s("Check calendar, search contacts, set reminders — all by voice", "查日历、翻通讯录、设提醒事项 — 动口不动手")

    // 独立伙伴
    val guideYourOwnAI: String get() = s("Your Own AI,\nRunning Just for You", "你的专属 AI\n独立运行")
    /**
     * The limit of 10 appears in both language texts; change both together.
     */
    val guideYourOwnAISubtitle: String get() = s("Independent memory and personality.\nCreate up to 10, each with its own role.", "独立的记忆、独立的个性。\n最多创建 10 个，各司其职。")
    val guideTagMemory: String get() = s("Memory", "独立记忆")
    val guideTagPersonality: String get() = s("Personality", "独立个性")
    val guideTagHistory: String get() = s("History", "对话历史")

    // 连接配置
    val guideConnectYourWay: String get() = s("Connect Your Way", "多种方式，随心连接")
    val guideConnectSubtitle: String get() = s("Choose the way that works best for you", "选择最适合你的使用方式")
    val guideModeQuanemexAI: String get() = s("Zero setup, just start talking", "零配置，开口即用")
    val guideModeClaudeCode: String get() = s("Drive Claude Code on your Mac", "远程接管 Mac 上的 Claude Code")
    val guideModeCodex: String get() = s("Drive Codex on your Mac", "远程接管 Mac 上的 Codex")
    /**
     * The English is already uppercase in the string itself; the Chinese text has no letter case.
     */
    val guideRecommended: String get() = s("RECOMMENDED", "推荐")


    // MARK: Grok Build 与电脑端
    val grokTitle: String get() = s("Grok Build", "Grok Build")
    /**
     * The English names a Mac, while the Chinese says "this computer"; computerHarnessChip and
     * computerDisconnected follow the same split.
     */
    val computerTitle: String get() = s("This Mac", "这台电脑")
    val computerHarnessCloud: String get() = s("Cloud", "云端")
    val computerHarnessChip: String get() = s("Mac", "电脑")
    val computerSubtitle: String get() = s("Quanemex on this Mac: files, shell, skills", "这台电脑上的 Quanemex：文件、命令、技能")
    val computerComposer: String get() = s("Message Quanemex on this Mac", "发给这台电脑上的 Quanemex")
    val computerNewSession: String get() = s("New session", "新建会话")
    val computerOffline: String get() = s("This Mac is offline or the computer agent is not serving", "电脑没开或 Quanemex 电脑端未在服务")
    val computerPaperLoading: String get() = s("Loading computer conversation…", "正在读取电脑会话…")
    val computerPaperEmpty: String get() = s("Start a conversation on this computer", "在这台电脑上开始新会话")
    val computerToolDetails: String get() = s("Tool details", "工具记录")
    /**
     * A notice and an action are joined by " · " in one string, so both languages keep the same
     * order.
     */
    val computerCopyFullText: String get() = s("Message shortened · Copy full text", "内容已截短 · 复制全文")
    val computerExpanded: String get() = s("Expanded", "已展开")
    val computerCollapsed: String get() = s("Collapsed", "已收起")
    val computerDisconnected: String get() = s("This Mac is disconnected", "电脑未连接")
    val computerInstallTitle: String get() = s("Open Quanemex on your computer", "打开电脑上的 Quanemex")
    val computerInstallBody: String get() = s(
        "Install Quanemex on your computer and sign in with the same account to chat here.",
        "在电脑安装并登录同一账号后，这里才能对话。",
    )
    val computerFeatureRemote: String get() = s("Remote-control your computer", "远程控制电脑")
    val computerFeatureAgents: String get() = s("Drive Claude Code, Codex, Grok, and Cursor", "指挥 Claude Code / Codex / Grok / Cursor")
    val computerFeatureLocal: String get() = s("Quanemex on this computer: files, shell, skills", "这台电脑上的 Quanemex：文件、命令、技能")
    val computerDownload: String get() = s("Download", "去下载")
    val grokConnectTitle: String get() = s("Connect Grok Build", "连接 Grok Build")
    /**
     * Keep this in line with cursorConnectBlurb and with the Advanced Privacy wording in
     * guidePrivacyBody, since all three describe the same optional encryption.
     */
    val grokConnectBlurb: String get() = s("Run one command on your Mac, then sign in via your browser. It uses the official Grok Build; optional Advanced Privacy can end-to-end encrypt content, and you can uninstall anytime.", "在 Mac 上跑一条命令，浏览器登录即连好。使用官方 Grok Build；可选开启高级隐私端到端加密内容，随时可卸载。")
    val grokConnectStep1: String get() = s("Paste & run this in your Mac terminal:", "在 Mac 终端粘贴运行:")
    /**
     * The lowercase "grok" is the command to type, not the product name; keep it lowercase in both
     * languages.
     */
    val grokConnectStep2: String get() = s("After signing in, run grok as usual — your sessions appear here, live.", "登录后照常运行 grok，会话会自动出现在这里，实时同步。")

    // Windows 专用变体：登录后需完全退出并重开终端。
    val grokConnectStep1Windows: String get() = s("Paste & run this in Windows PowerShell:", "在 Windows PowerShell 粘贴运行:")
    /**
     * Only the Windows variants add the step to fully quit and reopen the terminal; the Mac step 2
     * texts leave it out.
     */
    val grokConnectStep2Windows: String get() = s("After signing in, fully quit & reopen your terminal, then run grok as usual — your sessions appear here, live.", "登录后完全退出并重开终端,照常运行 grok,会话会自动出现在这里,实时同步。")

    // 一行安装命令，默认为 macOS（bash）版本。
    val grokConnectCommand: String get() = grokConnectCommandMac

    // 分平台安装命令：bash 与 PowerShell。
    val grokConnectCommandMac: String get() = "curl -fsSL https://install.example/install-grok | bash"
    /**
     * PowerShell form: irm (Invoke-RestMethod) downloads the script and iex (Invoke-Expression)
     * runs it in the current session. It is a plain literal, the same in every language, because
     * it is pasted into a shell as-is.
     */
    val grokConnectCommandWindows: String get() = "irm https://install.example/install-grok.ps1 | iex"
    val grokCopyCommand: String get() = s("Copy command", "复制命令")
    val grokCopied: String get() = s("Copied", "已复制")
    val grokSubtitle: String get() = s("Drive Grok Build on your Mac", "远程接管 Mac 上的 Grok Build")

    // Cursor 接入
    val cursorTitle: String get() = s("Cursor", "Cursor")
    val cursorConnectTitle: String get() = s("Connect Cursor", "连接 Cursor")
    /**
     * The same text as grokConnectBlurb with only the product name changed; edit the two together.
     */
    val cursorConnectBlurb: String get() = s(
        "Run one command on your Mac, then sign in via your browser. It uses the official Cursor; optional Advanced Privacy can end-to-end encrypt content, and you can uninstall anytime.",
        "在 Mac 上跑一条命令，浏览器登录即连好。使用官方 Cursor；可选开启高级隐私端到端加密内容，随时可卸载。",
    )
    val cursorConnectStep1: String get() = s("Paste & run this in your Mac terminal:", "在 Mac 终端粘贴运行:")
    val cursorConnectStep2: String get() = s("After signing in, use Cursor as usual — your sessions appear here, live.", "登录后照常使用 Cursor，会话会自动出现在这里，实时同步。")

    // Windows 专用变体：同 Grok。
    val cursorConnectStep1Windows: String get() = s("Paste & run this in Windows PowerShell:", "在 Windows PowerShell 粘贴运行:")
    /**
     * The Windows text says "Cursor Agent", while the Mac step 2 says "Cursor".
     */
    val cursorConnectStep2Windows: String get() = s("After signing in, fully quit & reopen your terminal, then use Cursor Agent as usual — your sessions appear here, live.", "登录后完全退出并重开终端,照常使用 Cursor Agent,会话会自动出现在这里,实时同步。")

    // 一行安装命令，默认为 macOS（bash）版本。
    val cursorConnectCommand: String get() = cursorConnectCommandMac
    /**
     * bash form: -f makes curl fail on an HTTP error instead of passing the error page to bash,
     * -sS hides progress but still shows errors, and -L follows redirects. It is a plain literal,
     * the same in every language.
     */
    val cursorConnectCommandMac: String get() = "curl -fsSL https://install.example/install-cursor | bash"
    /**
     * Pairs with cursorConnectStep1Windows; the Mac command pairs with cursorConnectStep1, which
     * names the Mac terminal.
     */
    val cursorConnectCommandWindows: String get() = "irm https://install.example/install-cursor.ps1 | iex"
    val cursorCopyCommand: String get() = s("Copy command", "复制命令")
    val cursorCopied: String get() = s("Copied", "已复制")
    /**
     * This text says the stop has been sent but has not happened yet, so it should not read as
     * done.
     */
    val cursorStopRequested: String get() = s("Stop requested; waiting for Cursor.", "请求已发送，等待 Cursor 停止。")
    val cursorSourceScopeUnverified: String get() = s("Source context scope is unverified", "来源范围尚未核实")
    val cursorSourceHasNewContent: String get() = s("The original chat has new content", "原会话有新内容")
    val cursorContinuationDisclosure: String get() = s("Continue in Cursor CLI; the original Desktop chat does not sync automatically.", "后续在 Cursor CLI 中继续；桌面原聊天不自动同步。")
    val cursorContinuationLearnMore: String get() = s("Learn more", "了解详情")
    val cursorContinuationAlreadyKnow: String get() = s("I already know", "我已知晓")
    val cursorDeliveryCheck: String get() = s("Check status", "核对状态")
    val cursorWaitingForSession: String get() = s("Waiting for the session", "等待会话就绪")
    val cursorQueued: String get() = s("Queued", "已排队")
    val cursorNotSent: String get() = s("Not sent", "尚未发送")
    /**
     * The English text does not mention retrying; the Retry action is a separate string,
     * cursorDeliveryRetry.
     */
    val cursorDeliveryFailedRetryable: String get() = s("Not delivered", "未送达")
    val cursorDeliveryRetry: String get() = s("Retry", "重试")
    val cursorDeliveryDelete: String get() = s("Delete", "删除")
    val cursorSort: String get() = s("Sort", "排序")
    val cursorThought: String get() = s("Thought", "思考")
    val cursorConnecting: String get() = s("Checking Cursor", "正在检查 Cursor")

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

    /**
     * Both arguments are built before the choice is made, so any interpolation in the unused
     * language still runs. Every text below is a getter rather than a stored val, which keeps it
     * following the current locale.
     */
    private fun localize(english: String, chinese: String): String =
        if (isZh()) chinese else english

    /**
     * Each voice-history message is a custom getter, so it re-runs localize on every read and is
     * never frozen to the language that was active when the object first loaded.
     */
    val voiceHistSaveFailed: String
        get() = localize(
            "Recording storage needs attention. Check device storage and retry.",
            "录音保存遇到问题，请检查设备空间后重试",
        )
    val voiceHistSyncFailed: String
        get() = localize(
            "History could not sync. Your saved recordings are retained.",
            "历史同步失败，已保存的录音仍然保留",
        )
    val voiceHistStorageFull: String
        get() = localize(
            "Cloud storage is full. Recording remains on this device.",
            "云端空间已满，录音仍保留在本机",
        )
    val voiceHistDeleteFailed: String
        get() = localize(
            "Deletion was not confirmed. Please retry.",
            "删除尚未确认，请重试",
        )
    val voiceHistPlaybackFailed: String
        get() = localize(
            "Audio could not play. Please retry.",
            "音频暂时无法播放，请重试",
        )
    val voiceHistLocalOnly: String
        get() = localize(
            "Re-transcribe on the device that recorded this audio.",
            "请在录音来源设备重新转写",
        )
    val voiceHistNoRecordings: String
        get() = localize("No recordings yet", "暂无录音")
    val voiceHistNoTranscript: String
        get() = localize("(no transcript)", "（无转录）")

    val notificationsDescription: String get() = localize(
        "Control how Quanemex notifies you.",
        "控制 Quanemex 的通知方式。",
    )
    val notificationsPushTitle: String get() = localize("Push Notifications", "推送通知")
    val notificationsPushSubtitle: String get() = localize(
        "Receive notifications on this device",
        "在本设备接收通知",
    )
    val notificationsCategories: String get() = localize(
        "Notification Categories",
        "通知类别",
    )
    val notifCategoryAgentReplies: String get() = localize("Agent Replies", "AI 回复")
    val notifCategoryAgentRepliesSubtitle: String get() = localize(
        "When the AI responds to your voice input",
        "当 AI 回复您的语音输入时",
    )
    val notifCategorySystemAlerts: String get() = localize("System Alerts", "系统提醒")
    val notifCategorySystemAlertsSubtitle: String get() = localize(
        "Connection status and account alerts",
        "连接状态与账户提醒",
    )

    val debugLogClear: String get() = localize("Clear Log", "清除日志")

    /**
     * The English form never changes for the count: 1 gives "1 entries" and 0 gives "0 entries".
     */
    fun debugLogCount(n: Int): String = localize("$n entries", "$n 条日志")

    val debugLogEmpty: String get() = localize("No log entries yet.", "暂无日志。")

    val voiceHistoryEmpty: String get() = localize(
        "No voice recordings yet.",
        "暂无语音记录。",
    )

    val voiceHistoryNoTranscript: String get() = localize(
        "(No transcript)",
        "（无转录文本）",
    )

    /**
     * Only n == 1 drops the "s", so 0 gives "0 recordings" and 1 gives "1 recording". The whole if
     * expression is the right-hand operand of +, so the suffix is always appended. Chinese has no
     * plural form and uses one text for every count.
     */
    fun voiceHistoryCount(n: Int): String = localize(
        "$n recording" + if (n == 1) "" else "s",
        "$n 条语音记录",
    )

    val privacyPolicy: String get() = localize("Privacy Policy", "隐私政策")
    val termsOfService: String get() = localize("Terms of Service", "服务条款")
    val openSourceLicenses: String get() = localize(
        "Open Source Licenses",
        "开源许可证",
    )

    val madeWithLove: String get() = localize(
        "Made with love for voice-first AI",
        "用热爱打造声音优先的 AI",
    )
    val copyright: String get() = localize(
        "© 2024-2025 Quanemex. All rights reserved.",
        "© 2024-2025 Quanemex 版权所有。",
    )

    val accountCloud: String get() = localize("Account", "账户")
    val accountCloudSubtitle: String get() = localize("Not logged in", "未登录")

    val aboutDescription: String get() = localize(
        "Quanemex is an Agent remote-control product that connects your computer, phone, and wearable hardware, so you can use your own agents from anywhere.",
        "Quanemex 是一个连接电脑、手机和随身硬件的 Agent 远程控制产品，让你随时随地使用自己的 Agent。",
    )

    val aboutLinks: String get() = localize("Links", "链接")
    val aboutWebsite: String get() = localize("Website", "官方网站")
    val aboutGithub: String get() = localize("GitHub", "GitHub")
    val aboutDiscord: String get() = localize("Discord Community", "Discord 社区")
    val aboutRateApp: String get() = localize("Rate on Play Store", "在 Play Store 评分")

    val aboutLegal: String get() = localize("Legal", "法律条款")

    val aboutSupport: String get() = localize("Support", "支持")
    val aboutContactUs: String get() = localize("Contact Us", "联系我们")
    val aboutReportIssue: String get() = localize("Report an Issue", "报告问题")

    val aboutOpenSource: String get() = localize("Open Source", "开源")
    val aboutOpenSourceDesc: String get() = localize(
        "The Quanemex Devices SDK is open source for connecting user-built hardware.",
        "Quanemex Devices SDK 开源，供用户自研硬件接入。",
    )

    val aboutUsTitle: String get() = localize("About Us", "About Us")
    val aboutUsName: String get() = localize("Robin", "Robin")
    val aboutUsRole: String get() = localize("Principal contributor", "主要贡献者")
    val aboutUsMission: String get() = localize("Our Mission", "我们的使命")
    val aboutUsMissionBody: String get() = localize(
        "Keep your Agent with you.",
        "让 Agent 在你身边。",
    )
    val aboutUsVision: String get() = localize("Our Vision", "我们的愿景")
    val aboutUsVisionBody: String get() = localize(
        "Free you from the desk. Publish a task and keep work moving away from it. More than recording — it gets things done.",
        "把人从桌面前解放出来。发布任务，不必守着屏幕。不止于记录，更能直接完成。",
    )
    val aboutUsXiaohongshu: String get() = localize("Xiaohongshu", "小红书")
    val aboutUsXiaohongshuSubtitle: String get() = localize("Open profile", "打开主页")
    val aboutUsX: String get() = localize("X", "X")
    val aboutUsXSubtitle: String get() = localize("Open profile", "打开主页")
    val aboutUsCommunity: String get() = localize("Quanemex Community", "Quanemex 用户群")
    val aboutUsCommunitySubtitle: String
        get() = localize(
            "Join on Feishu · Discuss & Share Feedback",
            "加入飞书群聊 · 交流与反馈",
        )
    val aboutUsCommunityOpenFailed: String
        get() = localize(
            "Unable to open the group link. Please try again.",
            "无法打开群聊链接，请稍后重试。",
        )
    val aboutUsPersonalSite: String get() = localize("Personal site", "个人网站")
    val aboutUsPersonalSiteHost: String get() = localize("personal-site.example", "personal-site.example")

    val aboutDeveloperMode: String get() = localize("Developer Mode", "开发者模式")
    val aboutDevPassword: String get() = localize("Password", "密码")
    val aboutUnlock: String get() = localize("Unlock", "解锁")

    val forceUpdateTitle: String get() = localize("Quanemex 3 is here", "Quanemex 3 已发布")
    val forceUpdateBody: String get() = localize(
        "Grok, Cursor, and Remote Control — now on your phone.",
        "Grok、Cursor、远程控制，都接到手机上了。",
    )
    val forceUpdateAlso: String get() = localize(
        "Also Claude Code, Codex, file preview, encryption, and hold-to-talk.",
        "还有 Claude Code、Codex、文件预览、加密、转写。",
    )
    /**
     * One row of the update screen. iconRes is a drawable resource id. Its type allows null, but
     * every entry built here sets it.
     */
    data class ForceUpdateHighlight(
        val iconRes: Int?,
        val title: String,
        val detail: String,
    )

    /**
     * A new list is built on every read. Both language branches keep the same three entries in the
     * same order (Grok, Cursor, remote control), and product titles such as "Grok Build" stay
     * untranslated. The Chinese remote-control title is the only translated one.
     */
    val forceUpdateFeatured: List<ForceUpdateHighlight> get() = if (isZh()) {
        listOf(
            ForceUpdateHighlight(
                iconRes = R.drawable.logo_grok,
                title = "Grok Build",
                detail = "Mac 上跑会话，手机里聊、切、接着写。",
            ),
            ForceUpdateHighlight(
                iconRes = R.drawable.logo_cursor,
                title = "Cursor",
                detail = "远程接管 Mac 上的 Cursor。",
            ),
            ForceUpdateHighlight(
                iconRes = R.drawable.ic_remote_control,
                title = "远程控制",
                detail = "先看画面，Mac 允许后才能键鼠。",
            ),
        )
    } else {
        listOf(
            ForceUpdateHighlight(
                iconRes = R.drawable.logo_grok,
                title = "Grok Build",
                detail = "Mac runs the session. Chat from here.",
            ),
            ForceUpdateHighlight(
                iconRes = R.drawable.logo_cursor,
                title = "Cursor",
                detail = "Drive the Cursor agent on your Mac.",
            ),
            ForceUpdateHighlight(
                iconRes = R.drawable.ic_remote_control,
                title = "Remote Control",
                detail = "Watch first; type after the Mac allows it.",
            ),
        )
    }
    val forceUpdateNow: String get() = localize("Update Now", "立即更新")
    val forceUpdateRecommend: String get() = localize("Update strongly recommended!", "强烈推荐更新！")
    val forceUpdateLater: String get() = localize("Later", "稍后")

    /**
     * The version string is inserted as given after a literal "v", so passing "3.0.1" gives
     * "You're on v3.0.1".
     */
    fun forceUpdateCurrent(version: String): String =
        localize("You're on v$version", "当前版本 v$version")

    /**
     * Used when no prompt text comes from elsewhere. The arguments are positional, so their order
     * must match AppVersionGate.Prompt's constructor. The third argument has one line per featured
     * entry followed by forceUpdateAlso, four lines in all. For example, the second line in
     * English is "Cursor · Drive the Cursor agent on your Mac."
     */
    val forceUpdateFallbackPrompt: AppVersionGate.Prompt
        get() = AppVersionGate.Prompt(
            forceUpdateTitle,
            forceUpdateBody,
            forceUpdateFeatured.map { "${it.title} · ${it.detail}" } + forceUpdateAlso,
            forceUpdateNow,
            forceUpdateRecommend,
        )

    val community: String get() = localize("Community", "社区")
    val communityShare: String get() = localize("Share with Friends", "分享给朋友")
    val communityShareSubtitle: String get() = localize("Send Quanemex to a friend", "把 Quanemex 发给朋友")
    val communityRate: String get() = localize("Rate 5 Stars", "给个五星好评")
    val communityRateSubtitle: String
        get() = localize("Write a review on Google Play", "去 Google Play 写评价")

    /**
     * Only the language flag comes from this object. CommunitySharePolicy builds the wording from
     * the engine names and the session count.
     */
    fun communityShareText(engineNames: List<String>, sessions: Int): String =
        CommunitySharePolicy.text(isZh(), engineNames, sessions)

    val communityShareChooser: String get() = localize("Share Quanemex", "分享 Quanemex")

    val appRatingBadge: String get() = localize("New session created", "新会话已创建")
    val appRatingTitle: String
        get() = localize("Congrats, your new session is live", "恭喜你，已经成功新建会话")
    val appRatingBody: String
        get() = localize(
            "This is your first new session. Whichever mode you switch to, you can keep going from here.",
            "这是你的第一场新会话。以后无论切换到哪个模式，都可以从这里继续。",
        )
    val appRatingPrompt: String
        get() = localize(
            "If you enjoyed this, cheer us on with five stars",
            "如果你喜欢这次体验，给我们一个五星鼓励吧",
        )
    val appRatingSelectedPrompt: String
        get() = localize("Thank you! Would you leave us five stars?", "太感谢了，你愿意给我们五星吗？")
    val appRatingRate: String get() = localize("Give Quanemex five stars", "给 Quanemex 五星鼓励")
    val appRatingGoStore: String get() = localize("Leave five stars on Google Play", "去 Google Play 留下五星")
    val appRatingLater: String get() = localize("Maybe later", "下次再说")
    val appRatingOpenStoreFailed: String
        get() = localize(
            "Couldn't open Google Play. Try again, or rate us later in Settings.",
            "没能打开 Google Play。可以再试一次，或稍后在设置里评分。",
        )

    /**
     * Only exactly 1 takes the singular, so 5 gives "5 stars" and 0 gives "0 stars". The Chinese
     * form is "$value 星" for every value.
     */
    fun appRatingStarLabel(value: Int): String =
        localize(if (value == 1) "1 star" else "$value stars", "$value 星")

    val chatCache: String get() = localize("Chat Cache", "聊天缓存")
    val serverSynced: String get() = localize("Server synced", "已同步到服务器")
    val anonymousData: String get() = localize("Anonymous Usage Data", "匿名使用数据")
    val anonymousDataDesc: String get() = localize(
        "Help improve Quanemex by sharing anonymous usage statistics.",
        "分享匿名使用数据以帮助改善 Quanemex。",
    )
    val securityInfo: String get() = localize("Security", "安全")
    val securityDesc: String get() = localize(
        "All data is encrypted in transit. Voice History keeps recordings until you delete them.",
        "所有数据在传输中加密。语音历史保留至你主动删除。",
    )
    val e2eTitle: String get() = localize("Advanced Privacy (E2E)", "高级隐私（端对端加密）")
    val e2eSubtitle: String get() = localize(
        "Optional end-to-end encryption for Claude Code, Codex, Cursor, and Grok content: chat, terminal control, approvals, media, and encrypted push previews. Voice dictation uses Quanemex cloud speech-to-text.",
        "可选为 Claude Code、Codex、Cursor 与 Grok 内容开启端到端加密：覆盖对话、终端控制、审批、媒体和加密推送预览。语音听写走 Quanemex 云端转写。",
    )
    val e2eBridgeUpgradeTitle: String get() = localize(
        "Upgrade Codex bridge for E2E",
        "升级 Codex 桥接以启用端对端加密",
    )
    val e2eBridgeUpgradeDesc: String get() = localize(
        "Already connected? Re-run the installer once so the bound bridge publishes session keys.",
        "已经连接过？请重新运行一次安装命令，让现有桥接开始发布会话密钥。",
    )
    val e2eBridgeUpgradeDialogDesc: String get() = localize(
        "Run the command for your computer. This upgrades the existing binding in place; it does not create a second device.",
        "请运行与你电脑对应的命令。它会原地升级现有绑定，不会创建第二台设备。",
    )

    /**
     * Each property is a getter, so s runs again on every read and nothing is cached. Platform
     * names read the same in both languages.
     */
    val e2eBridgeUpgradeMac get() = s("Mac", "Mac")
    val e2eBridgeUpgradeWindows get() = s("Windows", "Windows")
    val e2eRegistrationFailed get() = s(
        "Couldn't register this phone for Advanced Privacy. Check your network and try again.",
        "无法为这台手机注册高级隐私。请检查网络后重试。",
    )

    // E2E Safety Number
    val e2eSafetyNumberTitle get() = s("Safety Number", "安全码对比")
    val e2eSafetyNumberDesc get() = s(
        "Compare with the code in your Mac terminal; if they match, no one can intercept your conversations.",
        "请与你的 Mac 终端上的安全码比对；如果一致，说明没有人能窃听你的对话。",
    )
    val e2eSafetyNumberLoading get() = s("Loading peer keys…", "正在加载设备密钥…")
    /**
     * The \n forces a two-line layout in both languages, so keep it when editing either form.
     */
    val e2eSafetyNumberNoPeers get() = s(
        "No peer devices found.\nMake sure your Mac bridge has published its key.",
        "未找到对端设备。\n请确认 Mac 桥接端已发布密钥。",
    )
    val e2eSafetyNumberMarkVerified get() = s("Mark as Verified", "标记为已验证")
    val e2eSafetyNumberVerified get() = s("Verified ✓", "已验证 ✓")
    val e2eSafetyNumberDeviceId get() = s("Device ID", "设备 ID")
    val e2eSafetyNumberMyDevice get() = s("This device", "本设备")
    val e2eSafetyNumberPeerDevice get() = s("Mac bridge", "Mac 桥接")
    val e2eSafetyNumberLoadFailed get() = s("Failed to load peer keys", "加载设备密钥失败")

    // E2E Status Badge
    val e2eBadgeLabel get() = s("E2E", "E2E")

    // E2E Recovery Phrase
    val e2eRecoveryTitle get() = s("Recovery Phrase", "恢复短语")
    val e2eRecoveryDesc get() = s(
        "This is your device's private recovery code. Lumora never sees it. If you lose all your devices and this code, your encrypted history will be permanently unrecoverable.",
        "这是你设备的私钥恢复码。Lumora 永远无法看到它。如果你丢失所有设备且没有此恢复码，你的加密历史记录将永久无法恢复。",
    )
    val e2eRecoveryCode get() = s("Recovery Code", "恢复码")
    val e2eRecoveryCopied get() = s("Copied", "已复制")
    val e2eRecoveryIHaveSaved get() = s("I've Saved My Recovery Code", "我已保存恢复码")
    val e2eRecoveryCopy get() = s("Copy", "复制")
    val e2eRecoveryImport get() = s("Import from Clipboard", "从剪贴板导入")
    val e2eRecoveryImportSucceeded get() = s(
        "Recovery identity imported. Device keys will be republished.",
        "恢复身份已导入，设备密钥将重新发布。",
    )
    val e2eRecoveryImportFailed get() = s(
        "The recovery package is invalid or damaged.",
        "恢复包无效或已损坏。",
    )
    val e2eRecoveryWarning get() = s(
        "⚠ Store this somewhere safe — losing it means losing access to your encrypted history if all devices are lost.",
        "⚠ 请妥善保存——一旦丢失且所有设备均不可用，加密历史记录将永久无法恢复。",
    )

    // E2E Support Access
    val e2eSupportTitle get() = s("Support Access", "支持访问权限")
    val e2eSupportDesc get() = s(
        "Grant Lumora support team temporary access to decrypt a session for troubleshooting. Access expires automatically.",
        "授权 Lumora 支持团队临时解密某个会话以排查问题。权限将自动过期。",
    )
    val e2eSupportGrant get() = s("Grant Support Access", "授权支持访问")
    /**
     * cc_sessions stays untranslated in both forms, so the hint names the same identifier
     * whichever language is shown.
     */
    val e2eSupportSessionIdHint get() = s("Session ID (from cc_sessions)", "会话 ID（来自 cc_sessions）")
    val e2eSupportRevokeGrant get() = s("Revoke", "撤销")
    val e2eSupportActiveGrants get() = s("Active Grants", "当前有效授权")
    val e2eSupportNoGrants get() = s("No active support grants", "暂无有效授权")
    /**
     * This is fixed text with no parameter. The 72-hour figure is written literally in both forms,
     * so changing the stated lifetime means editing both.
     */
    val e2eSupportExpiresIn get() = s("Expires in 72 h", "72 小时后过期")
    val e2eSupportGranted get() = s("Granted", "已授权")
    val e2eSupportGrantFailed get() = s("Grant failed", "授权失败")
    val e2eSupportRevokeFailed get() = s("Revoke failed", "撤销失败")
    val e2eSupportLoadFailed get() = s("Failed to load grants", "加载授权列表失败")
    val e2eSupportNoKey get() = s(
        "E2E is disabled or no session key available for this session.",
        "E2E 已关闭或该会话无可用密钥。",
    )

    // Storage Settings
    val storage get() = s("Storage", "存储")
    val storageSubtitle get() = s("Manage cached files", "管理缓存文件")
    val localCache get() = s("Local Cache", "本地缓存")
    val cloudStorage get() = s("Cloud Storage", "云端存储")
    val cachedFiles get() = s("Cached Files", "缓存文件")
    val clearAll get() = s("Clear All", "全部清除")
    val clearAllConfirm get() = s("Remove all cached files?", "删除所有缓存文件？")
    val noFiles get() = s("No cached files", "无缓存文件")
    /**
     * mb arrives already formatted as text, so the caller decides its rounding and decimal places.
     * For example, mb "12.5" with count 3 gives "12.5 MB · 3 files". count is inserted as given in
     * both forms.
     */
    fun storageSize(mb: String, count: Int) = s("$mb MB · $count files", "$mb MB · $count 个文件")

    // Device Skill Cards
    val deviceSkillCalendar get() = s("Calendar", "日历")
    val deviceSkillCalendarDesc get() = s("Read and create calendar events", "读取和创建日历事件")
    val deviceSkillContacts get() = s("Contacts", "通讯录")
    val deviceSkillContactsDesc get() = s("Search and read contacts", "搜索和读取联系人")
    val deviceSkillLocation get() = s("Location", "位置")
    val deviceSkillLocationDesc get() = s("Get current location", "获取当前位置")
    val deviceSkillReminders get() = s("Reminders", "提醒事项")
    val deviceSkillRemindersDesc get() = s("Create and manage reminders", "创建和管理提醒事项")
    val deviceSkillHealth get() = s("Health", "健康")
    val deviceSkillHealthDesc get() = s("Query and export long-term health data", "查询和导出长期健康数据")
    val healthMedicalRecordsTitle get() = s("Medical records", "医疗记录")
    val healthMedicalRecordsDesc get() = s(
        "Authorized separately from everyday Health data. Vantix requests and reads clinical records (allergies, conditions, labs, medications, immunizations) only when this is on; when off, assistant requests for medical records are reported as not authorized.",
        "与日常健康数据分开授权。只有打开这里，Vantix 才会请求并读取临床记录（过敏、疾病、化验、用药、疫苗等）；关闭后助手查询医疗记录会显示未授权。",
    )
    val deviceSkillAuthorized get() = s("Authorized", "已授权")
    val deviceSkillDenied get() = s("Denied", "已拒绝")
    val deviceSkillNotRequested get() = s("Not requested", "未请求")
    val deviceSkillEnable get() = s("Enable", "启用")
    val deviceSkillOpenSettings get() = s("Open Settings", "打开设置")
    val deviceSkillEnabled get() = s("Enabled", "已启用")
    val deviceSkillDisabled get() = s("Disabled", "已禁用")
    /**
     * English adds "s" for every n other than 1, so 0 gives "0 tools", 1 gives "1 tool" and 3
     * gives "3 tools". Chinese has no plural form and always reads "n 个工具".
     */
    fun deviceSkillTools(n: Int) = s("$n tool${if (n == 1) "" else "s"}", "$n 个工具")
    val deviceSkillComingSoon get() = s("Coming Soon", "即将推出")
    val deviceSkillPhase2 get() = s("Phase 2", "第二阶段")
    val deviceSkillTest get() = s("Test", "测试")
    val deviceSkillTesting get() = s("Testing...", "测试中...")
    val deviceSkillTestSuccess get() = s("Test passed", "测试通过")
    val deviceSkillTestFailed get() = s("Test failed", "测试失败")

    // Device card / manager
    val deviceMyDevices get() = s("My Devices", "我的设备")
    val deviceManageTitle get() = s("My Devices & Nearby", "我的设备和附近设备")
    val deviceDetails get() = s("Details", "详细信息")
    val deviceDone get() = s("Done", "完成")
    val deviceConnected get() = s("Connected", "已连接")
    val deviceOffline get() = s("Offline", "未检测到")
    val deviceForget get() = s("Forget", "解绑")
    val deviceForgetConfirmTitle get() = s("Forget This Device?", "解绑此设备？")
    val deviceForgetConfirmMessage get() = s(
        "After unbinding, others can bind this device. Your chat history stays in the cloud.",
        "解绑后，其他人可以绑定此设备。您的聊天记录保留在云端。",
    )
    val deviceCancel get() = s("Cancel", "取消")
    val deviceNoDeviceDetected get() = s("No device detected — make sure hardware is powered on", "未检测到设备，请确认硬件已开机")
    val deviceNoBoundDevices get() = s("No bound devices yet", "尚未绑定任何设备")
    val deviceActivated get() = s("Activated", "激活时间")
    val deviceWarranty get() = s("Warranty", "保修期")
    val deviceBattery get() = s("Battery", "电量")
    val deviceFirmware get() = s("Firmware", "固件")

    // Device manager
    val deviceManageSubtitle get() = s("Bound devices · unbind", "已绑定设备 · 解绑")
    val deviceNearbyDevices get() = s("Nearby Devices", "附近设备")
    val deviceScan get() = s("Scan", "扫描")
    val deviceScanning get() = s("Scanning...", "扫描中...")
    val deviceTapScan get() = s("Tap Scan to find nearby Vantix devices", "点击扫描查找附近的 Vantix 设备")
    val deviceConnect get() = s("Connect", "连接")

    // Multi-device
    val deviceNewDevice get() = s("New Device", "新设备")
    val deviceConnecting get() = s("Connecting...", "连接中...")
    val deviceSwitchToThis get() = s("Switch to This", "切换到此设备")
    val deviceUsingOnAnother get() = s("In use on another phone", "在另一台手机上使用")
    val deviceTakenOver get() = s("Taken over on your other phone", "已在你的另一台手机上接管")
    val deviceTakingOver get() = s("Taking over from another phone…", "正在从另一台手机接管…")
    val deviceTakeoverTimeout get() = s("No response — please try again", "对方未响应，请重试")

    // Hardware login / binding verification
    val hwNotYoursTitle get() = s("Device Not Linked to This Account", "设备未关联此账号")
    val hwNotYoursMessage get() = s(
        "The connected Vantix hardware belongs to another account and has been disconnected. Please sign in with the account that owns this device.",
        "附近的 Vantix 硬件已绑定其他账号，已断开连接。请使用绑定该设备的账号登录。",
    )
    val hwForeignNearbyTitle get() = s("Nearby Vantix hardware belongs to another account", "附近的 Vantix 硬件属于其他账号")
    val hwForeignNearbyHint get() = s(
        "Sign in with the account that owns it, or re-pair manually from device management.",
        "使用绑定该设备的账号登录后即可连接；也可在设备管理中手动重新配对。",
    )
    val hwBindingVerifying get() = s("Checking ownership...", "正在核对设备归属...")
    val hwBindingBinding get() = s("Binding device...", "正在绑定设备...")
    /**
     * The 5-second hold appears here, in hwBindingNotOwned and in the Chinese form of
     * hwBindingPairingExpired. Keep the number the same in all three.
     */
    val hwBindingHoldSideButton get() = s("Hold the side button for 5 seconds to pair", "按住侧键 5 秒进入配对")
    val hwBindingRetrying get() = s("Network issue — retrying ownership check...", "网络异常，正在重试核对归属...")
    val hwBindingFailed get() = s("Could not verify ownership", "无法核对设备归属")
    val hwBindingPairingExpired get() = s("Pairing expired — hold the side button again", "配对已过期，请再次按住侧键 5 秒")
    val hwBindingNotOwned get() = s(
        "Device not owned — hold the side button for 5 seconds, then scan Nearby Devices below and tap Bind",
        "设备未绑定此账号。按住侧键 5 秒，然后在下方「附近设备」扫描并点「绑定」",
    )

    // ══════════════════════════════════════════════════════════
    // ── Home screen ──
    // ══════════════════════════════════════════════════════════

    val homeConnectYourAI: String get() = s("Connect Your AI", "选择你的连接方式")

    // ── Onboarding (选择连接方式) ──
    val onbRecommended: String get() = s("RECOMMENDED", "推荐")

    /**
     * Every entry is a getter, so s(...) runs on each read and the text follows the language in
     * effect at that moment. A plain stored val would be computed once and keep whichever language
     * was active when the object was first used.
     */
    val onbModeQuanemexAI:String  get() = s("Zero setup, just start talking", "零配置，开口即用")

    val onbModeOpenClaw:String    get() = s("Run open-source AI on your computer", "在你的电脑上运行开源 AI")
    val onbSkipForNow:String   get() = s("Skip for Now","暂时跳过")

    val onbLoadingAccount:String  get() = s("Loading your account...","正在加载您的账户...")

    // ── Subscription / paywall ──
    val onbChoosePlan:String   get() = s("Choose Your Plan","选择您的方案")

    val onbHowToUse:String     get() = s("How do you want to use your Quanemex?","您希望如何使用 Quanemex？")

    val onbZeroConfigManaged:String get() = s("Zero config, managed AI","零配置，托管 AI")

    val onbSubscriptionRequired:String get()   = s("Subscription required","需要订阅")
    val onbOneTapSetup:String  get() = s("One-tap setup, no server needed","一键设置，无需服务器")
    val onbAutoUpdates:String  get() = s("Automatic updates & scaling","自动更新与扩展")

    val onbFreeForever:String    get() = s("Free forever · Bring your own AI","永久免费 · 自带 AI")
    val onbFullControl:String  get() = s("Full control over your AI","完全掌控您的 AI")
    val onbAutoSwitch:String   get() = s("Auto-switch: LAN at home, relay away","自动切换：在家走局域网，外出走中继")
    val onbNoSubscription:String    get() = s("No subscription needed","无需订阅")
    val onbBack:String         get() = s("Back","返回")

    // ── Notifications ──
    val notifStayInLoop: String get() = s("Stay in the loop", "保持同步")
    val notifDescription: String get() = s(
        "Your AI works in the background — reminders, task results, and smart alerts arrive even when the app is closed.",
        "您的 AI 在后台工作 — 提醒、任务结果和智能通知即使关闭 App 也能送达。"
    )
    val notifAlsoGetTips: String get() = s("Also get tips & feature updates", "同时接收产品提示和功能更新")
    val notifScheduleReminder: String get() = s("Schedule Reminder", "日程提醒")
    val notifDailyReflection: String get() = s("Time for your daily reflection", "该进行每日反思了")
    val notifMorningBriefing: String get() = s("Here's your personalized morning briefing", "这是您的个性化早间简报")
    /**
     * This is fixed sample text, like notifJustNow and notifHoursAgo below it. Nothing here is
     * computed from a real task or timestamp, so "2h ago" never changes.
     */
    val notifTaskDone: String get() = s("Your task \"Book dentist\" is done! Here's what I found nearby.", "您的任务「预约牙医」已完成！以下是附近的搜索结果。")
    val notifJustNow: String get() = s("Just now", "刚刚")
    val notifHoursAgo: String get() = s("2h ago", "2小时前")
    val notifEnable: String get() = s("Enable Notifications", "开启通知")
    val notifMaybeLater: String get() = s("Maybe later", "以后再说")

    // ── Subscription / plan ──
    val planStartTrial: String get() = s("Start your free trial of\nQuanemex AI Plus", "开始免费试用\nQuanemex AI Plus")
    val planResubscribe: String get() = s("Resubscribe", "重新订阅")
    val planFeatHosted: String get() = s("Hosted Quanemex AI — zero setup", "托管 Quanemex AI — 无需配置")
    val planFeatAlwaysOn: String get() = s("Always on", "始终在线")
    val planFeatVoice: String get() = s("Voice in and out", "语音输入输出")
    val planFeatReminders: String get() = s("Reminders and skills", "提醒与技能")
    val planAlreadySubscribed: String get() = s(
        "This account is already subscribed. No additional purchase is needed.",
        "此账号已订阅，无需重复购买。"
    )

    // ── Account / Channels ──
    val cmConnect: String get() = s("Connect", "连接")
    val cmFree: String get() = s("Free", "免费")
    val cmSubscribe: String get() = s("Subscribe", "订阅")
    val cmSetUp: String get() = s("Set up", "设置")
    val chatWelcomeTitle: String get() = s("Get Started with Quanemex", "开始使用 Quanemex")
    val chatWelcomeSubtitle: String get() = s("Choose a way to connect your AI assistant", "选择一种方式连接你的 AI 助手")
    val chatTryQuanemexAI: String get() = s("Try Quanemex AI", "试用 Quanemex AI")
    val chatTryQuanemexAIDesc: String get() = s("Zero setup, start talking instantly", "零配置，开口即用")
    val chatAddOpenClaw: String get() = s("Connect My OpenClaw", "连接 My OpenClaw")
    val chatAddOpenClawDesc: String get() = s("Run AI on your own computer", "在你的电脑上运行 AI")
    val chatAddHermes: String get() = s("Connect My Hermes", "连接 My Hermes")
    val chatAddHermesDesc: String get() = s("Any OpenAI-compatible local AI", "兼容 OpenAI 的本地 AI")
    val chatAddClaudeCode: String get() = s("Claude Code", "Claude Code")
    val chatAddClaudeCodeDesc: String get() = s("See all your Claude Code sessions", "看本机所有 Claude Code 会话")
    val chatAddCodex: String get() = s("Codex", "Codex")
    val chatAddCodexDesc: String get() = s("See all your Codex sessions", "看本机所有 Codex 会话")

    // ── Add connection sheet ──
    val acsSubtitle: String get() = s("Choose a service to connect", "选择要连接的服务")
    val acsOpenClawDesc: String get() = s("Run open-source AI on your computer", "在你的电脑上运行开源 AI")
    val acsHermesDesc: String get() = s("Connect any OpenAI-compatible local AI", "连接任何 OpenAI 兼容的本地 AI")

    // ── Claude Code bridge ──
    val ccTitle: String get() = s("Claude Code", "Claude Code")
    val ccBridgeOnline: String get() = s("Bridge connected", "桥接已连接")
    val ccBridgeOffline: String get() = s("Bridge offline — run quanemex-cc-bridge on your Mac", "桥接离线 — 请在 Mac 上运行 quanemex-cc-bridge")
    val ccRunning: String get() = s("running", "运行中")
    val ccIdle: String get() = s("idle", "空闲")
    val ccPending: String get() = s("pending", "等待中")
    val ccNoSessions: String get() = s("No sessions found", "未发现会话")
    val ccRecent: String get() = s("Recent", "最近")
    val ccFolders: String get() = s("Folders", "文件夹")
    val ccHomeFolder: String get() = s("Home", "个人文件夹")
    val ccStartHere: String get() = s("Start session here", "在此新建会话")
    val ccEmptyFolder: String get() = s("No subfolders here", "此文件夹没有子文件夹")
    val ccBridgeOfflineHint: String get() = s("Bridge offline — can't read folders", "桥接离线，无法读取文件夹")
    val ccCannotOpenFolder: String get() = s("Couldn't open that folder — try again", "无法打开该文件夹,请重试")
    /**
     * This holds only the noun and includes no count.
     */
    val ccMessages: String get() = s("messages", "条消息")
    val sessionRename: String get() = s("Rename Session", "重命名会话")
    val sessionName: String get() = s("Session name", "会话名称")
    val sessionRenameFailed: String get() = s("Rename Failed", "重命名失败")
    val sessionRenameSyncHint: String get() = s(
        "The name will sync to your Mac and other phones.",
        "名称会同步到 Mac，并在其他手机上保持一致。"
    )
    /**
     * This is only the message. The 1–120 range it states is not checked in this object, so a
     * change to the real limit has to be repeated in both texts by hand.
     */
    val sessionNameInvalid: String get() = s(
        "The name must contain 1–120 characters.",
        "名称需要包含 1–120 个字符"
    )
    val sessionRenameNoAck: String get() = s(
        "The Mac did not confirm the new name.",
        "Mac 没有确认新的名称"
    )
    /**
     * This is a function rather than a property because the count goes into both texts before s
     * chooses one. For n = 3 the English result is "Show all · 3 closed". The wording does not
     * change with n, so n = 1 still reads "1 closed".
     */
    fun ccShowClosed(n: Int): String = s("Show all · $n closed", "显示全部 · $n 个已关闭")
    val ccHideClosed: String get() = s("Hide closed", "收起已关闭")
    val ccLoading: String get() = s("Loading…", "加载中...")
    val ccThinking: String get() = s("thinking", "思考")
    /**
     * The newline puts the command on its own line below the instruction in both languages.
     */
    val ccSetupHint: String get() = s(
        "Install the bridge on your Mac:\ncurl -fsSL https://cc-bridge.example/install-cc | bash",
        "在 Mac 上一行命令安装桥接：\ncurl -fsSL https://cc-bridge.example/install-cc | bash"
    )
    val ccConnectTitle: String get() = s("Connect Claude Code", "连接 Claude Code")
    val ccConnectBlurb: String get() = s(
        "One command on your Mac connects it — it opens your browser to log in to Quanemex, and that login installs + binds it in the same step (no separate install). It runs the official Claude Code unchanged; never reads your files or other apps; data flows only between your own devices (Mac↔phone) via your account; uninstall anytime. No downside.",
        "在你 Mac 上跑一条命令就连好了——它会自动打开浏览器让你登录 Quanemex,登录的同时就装好、绑好了(不用单独安装)。跑的是官方原版 Claude Code,不改不破解;不读你的文件、不碰其它程序;内容只在你的设备之间(Mac↔手机)经你的账号传,我们不留存;随时可一键卸载,对你没有任何损失。"
    )
    val ccConnectStep1: String get() = s(
        "Paste & run this once in your Mac terminal:",
        "在你的 Mac 终端粘贴运行这一行:"
    )
    val ccConnectStep2: String get() = s(
        "It'll open your browser — just log in to Quanemex and you're connected. Then run `claude` as usual; your sessions appear here, synced live with your terminal.",
        "运行后浏览器会弹出,登录你的 Quanemex 账号即可——登录成功就连好了。之后照常运行 claude,你的会话会自动出现在这里,手机和终端实时同步。"
    )
    /**
     * This is returned as is, not through s, so both languages get the same command. The shell
     * runs it verbatim, so a translated copy would not run. It has the same text as
     * ccConnectCommandMac and the line inside ccSetupHint, but each is a separate literal, so
     * editing one leaves the others unchanged.
     */
    val ccConnectCommand: String get() = "curl -fsSL https://cc-bridge.example/install-cc | bash"
    // Per-OS snippet: Mac (bash) vs Windows (PowerShell).
    val platformMac: String get() = "Mac"
    val platformWindows: String get() = "Windows"
    val ccConnectStep1Windows: String get() = s(
        "Paste & run this once in Windows PowerShell:",
        "在 Windows PowerShell 粘贴运行这一行:"
    )
    val ccConnectStep2Windows: String get() = s(
        "After signing in, fully quit & reopen your terminal, then run `claude` as usual — your sessions appear here, live.",
        "登录后完全退出并重开终端,照常运行 claude,会话会自动出现在这里,实时同步。"
    )
    val ccConnectCommandMac: String get() = "curl -fsSL https://cc-bridge.example/install-cc | bash"
    /**
     * This is the PowerShell counterpart of ccConnectCommandMac. It is left untranslated for the
     * same reason: the shell must receive it exactly.
     */
    val ccConnectCommandWindows: String get() = "irm https://cc-bridge.example/install-cc.ps1 | iex"
    val ccCopyCommand: String get() = s("Copy command", "复制命令")
    val ccNewSession: String get() = s("New session", "新建会话")
    val ccNewSessionProject: String get() = s("Project", "项目")
    // Permission mode for a new session.
    val ccModeSectionTitle: String get() = "Mode"
    val ccModeAuto: String get() = s("Auto", "全自动")
    val ccModeAutoDesc: String get() = s("Runs everything without asking", "全部自动执行，不再询问")
    val ccModeAcceptEdits: String get() = s("Accept edits", "接受编辑")
    val ccModeAcceptEditsDesc: String get() = s("Edits files freely; commands still ask", "自动改文件，命令仍需确认")
    val ccModePlan: String get() = s("Plan", "规划")
    val ccModePlanDesc: String get() = s("Plans first, asks before changing anything", "先出方案，批准后才动手")
    // Model + reasoning-effort.
    val ccModelSectionTitle: String get() = s("Model", "模型")
    val ccEffortTitle: String get() = s("Effort", "思考力度")
    /**
     * The six effort levels are listed from least to most, Minimal through Max.
     */
    val ccEffortMinimal: String get() = s("Minimal", "最小")
    val ccEffortLow: String get() = s("Low", "低")
    val ccEffortMedium: String get() = s("Medium", "中")
    val ccEffortHigh: String get() = s("High", "高")
    val ccEffortXHigh: String get() = s("Extra high", "极高")
    val ccEffortMax: String get() = s("Max", "最大")
    /**
     * This has the same text as ccModelSectionTitle and codexModelSectionTitle, but it is a
     * separate entry, so each can be reworded without touching the others.
     */
    val modelChipDefault: String get() = s("Model", "模型")
    val codexApprovalSectionTitle: String get() = s("How should Codex ask for approval?", "应如何批准 Codex 操作？")
    val codexApprovalOnRequest: String get() = s("Ask for approval", "请求批准")
    val codexApprovalOnRequestDesc: String get() = s("Always ask before editing files outside the workspace or using the internet", "编辑外部文件和使用互联网时始终询问")
    val codexApprovalOnFailure: String get() = s("Approve for me", "替我审批")
    val codexApprovalOnFailureDesc: String get() = s("Only ask for detected risky actions", "仅对检测到的风险操作请求批准")
    val codexApprovalFull: String get() = s("Full access", "完全访问权限")
    val codexApprovalFullDesc: String get() = s("Unrestricted access to the internet and any file on your computer", "可不受限制地访问互联网和您电脑上的任何文件")
    val codexModelSectionTitle: String get() = s("Model", "模型")

    val codexDesktopVisibilityNote: String
        get() = s(
            "New sessions appear in the Mac Codex app only after you reopen it",
            "新会话在 Mac Codex App 需重新打开才可见",
        )
    val modelSelectTitle: String get() = s("Select model", "选择模型")
    /**
     * This string ends with the separator and a trailing space so a model label can be appended
     * directly. The default case uses the full string below instead.
     */
    val modelCurrentPrefix: String get() = s("Current · ", "当前 · ")
    val modelCurrentDefaultRecommended: String
        get() = s("Current · Default (recommended)", "当前 · 默认（推荐）")
    val modelCurrentBadge: String get() = s("Current", "当前")
    val modelRowModel: String get() = s("Model", "模型")
    val modelRowReasoning: String get() = s("Reasoning", "推理强度")
    val modelRowSpeed: String get() = s("Speed", "速度")
    val modelBack: String get() = s("Back", "返回")
    val modelSpeedPriorityDesc: String
        get() = s("Uses quota faster", "更快消耗使用额度")
    val modelCheckingUpdates: String
        get() = s("Checking for updates…", "正在检查最新模型…")
    val modelListUnavailable: String
        get() = s("Model list unavailable", "暂时无法读取模型列表")
    val modelListShowingSaved: String
        get() = s("Unable to update · showing saved models", "暂时无法更新，显示上次的模型列表")
    val modelLoading: String get() = s("Loading…", "加载中…")
    val modelLoadFailedTitle: String
        get() = s("Couldn't load model list", "无法读取模型列表")
    val modelLoadFailedHint: String
        get() = s(
            "Open this picker again when the connection is restored.",
            "恢复连接后再次打开即可重试。",
        )
    val modelRefreshSessionSettings: String
        get() = s("Refresh session settings", "刷新会话设置")
    /**
     * Only the prefix is localized; label is appended as passed. "gpt" gives "Switched to gpt" or
     * "已切换到 gpt".
     */
    fun modelSwitchedTo(label: String): String =
        s("Switched to ", "已切换到 ") + label
    val modelSwitchWaitingForComputer: String
        get() = s("Waiting for your computer to confirm…", "正在等电脑确认切换…")
    val modelSwitchFailed: String
        get() = s("Switch failed — your computer didn't receive it.", "切换失败，电脑没有收到。")
    /**
     * This differs from modelSwitchFailed: here the message reached the computer but no
     * confirmation came back. The text tells the user the model is unchanged.
     */
    val modelSwitchUnconfirmed: String
        get() = s("Your computer hasn't confirmed the switch. The model is unchanged; try again.", "电脑没有确认切换，模型未变，请重试。")

    // Claude Code conversation screens.
    val ccPickProject: String get() = s("Pick a project", "选择项目")
    val ccConnecting: String get() = s("Connecting…", "正在连接…")
    val ccSyncing: String get() = s("Syncing session…", "同步会话…")
    val ccComposePlaceholder: String get() = s("Message Claude Code…", "给 Claude Code 发消息…")
    val ccSend: String get() = s("Send", "发送")
    val ccRunningLocally: String get() = s("Running locally — controllable when idle", "正在本机运行，空闲后可远程接管")
    val ccSubmit: String get() = s("Submit", "提交")
    val ccSelectOption: String get() = s("Select an option", "请选择")
    val ccThinkingLabel: String get() = s("Thinking", "思考")
    val ccModeSubtitle: String get() = s("Your Mac sessions", "你的 Mac 会话")
    val ccSwitchSession: String get() = s("Switch session", "切换会话")
    val ccRecentSessions: String get() = s("Recent sessions", "最近会话")
    val ccViewAll: String get() = s("View all", "全部")
    val ccNoOpenSession: String get() = s("No session selected", "未选择会话")
    val ccPickSessionHint: String
        get() = s("Pick a session above to load it here", "在上方选择一个会话即可载入")
    val ccWorking: String get() = s("Working…", "正在处理...")
    val ccQueued: String get() = s("Queued", "已排队")
    val ccSyncingShort: String get() = s("Syncing…", "同步中...")
    /** Live-sync status banner text shown while the agent stream reconnects. */
    val agentLiveSyncInterrupted: String get() = s(
        "Live sync interrupted — retrying · Tap to reconnect",
        "实时同步已断开，正在重试 · 点按立即重连",
    )
    /** Status shown while a session is rendered from the local cache and Mac history is syncing. */
    val ccTranscriptCachedStatus: String get() = s(
        "Showing local cache, syncing new Mac history…",
        "已显示本地缓存，正在同步 Mac 上的新记录...",
    )
    /**
     * This is the cached variant used once syncing has failed. The status above it is the variant
     * shown while syncing is still in progress.
     */
    val ccTranscriptCachedStaleStatus: String get() = s(
        "Showing local cache, but Mac history could not sync yet",
        "已显示本地缓存，但暂时无法同步 Mac 上的新记录",
    )
    val ccTranscriptSyncingStatus: String get() = s(
        "Syncing new Mac history…",
        "正在同步 Mac 上的新记录…",
    )
    /** User-message preview truncation fold → user can expand. */
    fun ccUserShowMoreLines(n: Int): String =
        s("▸ show $n more lines", "▸ 展开剩余 $n 行")
    val ccUserShowAll: String get() = s("▸ show all", "▸ 展开全部")
    val ccUserCollapse: String get() = s("▾ collapse", "▾ 收起")
    val ccTapToRetry: String
        get() = s("Not delivered · tap to retry", "未送达 · 点按重试")
    val ccNotDelivered: String
        get() = s("Message not delivered — try again", "消息未送达,请重试")
    val ccUploadFailed: String
        get() = s("Attachment upload failed — try again", "附件上传失败,请重试")

    /**
     * This when has no else branch, so adding a CCOutboxFailureReason value fails to compile until
     * it gets a string here. NotDelivered reuses the shared retryable delivery-failure text
     * instead of a "Not sent ·" string of its own.
     */
    fun ccOutboxFailure(reason: CCOutboxFailureReason): String = when (reason) {
        CCOutboxFailureReason.AttachmentTooLarge ->
            s("Not sent · attachment too large", "未发送 · 附件太大")
        CCOutboxFailureReason.AttachmentUnsupported ->
            s("Not sent · attachment type not supported", "未发送 · 附件类型不支持")
        CCOutboxFailureReason.NotAuthorized ->
            s("Not sent · signed out", "未发送 · 登录已失效")
        CCOutboxFailureReason.KeyUnavailable ->
            s("Not sent · encryption key unavailable", "未发送 · 加密密钥不可用")
        CCOutboxFailureReason.AttachmentUploadFailed ->
            s("Not sent · attachment upload failed", "未发送 · 附件上传失败")
        CCOutboxFailureReason.AttachmentMissing ->
            s("Not sent · attachment no longer available", "未发送 · 附件已丢失")
        CCOutboxFailureReason.SessionNotReady ->
            s("Not sent · computer session not ready", "未发送 · 电脑会话未就绪")
        CCOutboxFailureReason.NotDelivered ->
            codexDeliveryFailedRetryable
        CCOutboxFailureReason.ComputerOffline ->
            s("Not sent · computer offline", "未发送 · 电脑不在线")
    }

    /** Hint shown when a composer holds more attachments than one message allows. */
    fun agentTooManyAttachments(limit: Int, extra: Int): String = s(
        "Up to $limit attachments per message — remove $extra to send",
        "每条消息最多 $limit 个附件，请先移除 $extra 个再发送",
    )

    val ccAttachmentOnly: String get() = s("[Attachment]", "[附件]")
    val ccWaitingForConnection: String
        get() = s("Network problem · Retrying", "网络问题 · 正在重试")
    val ccStopFailed: String
        get() = s("Stop didn't go through — try again", "停止未成功，请重试")
    val ccDeliveryAwaitingConfirmation: String
        get() = s("Awaiting confirmation", "等待确认")
    val ccPermissionTitle: String get() = s("Permission required", "需要确认")
    val ccAllowOnce: String get() = s("Allow once", "允许这次")
    val ccDenyLabel: String get() = s("Deny", "拒绝")
    val ccQuestionTitle: String get() = s("Claude needs your input", "Claude 需要你的选择")
    val ccAskBridgeUpdate: String
        get() = s("Update the computer bridge to answer and check results.", "请更新电脑端桥接程序以作答和核对结果")
    val ccAskConfirmUnknown: String
        get() = s("Answer not yet confirmed. Check its status.", "答案结果待确认，请核对电脑端状态")
    val ccAskCheckResult: String get() = s("Check result", "核对结果")
    val ccAskSending: String get() = s("Submitting answer…", "正在提交答案…")
    val ccAskTitle: String get() = s("Claude is asking you", "Claude 想问你")
    val ccAskDismiss: String get() = s("Dismiss", "忽略")
    val ccInterrupted: String get() = s("Interrupted", "已中断")

    /**
     * Only the pending count carries the leading "+". (2, 1, 3) gives "+2 pending · 1 in progress
     * · 3 completed".
     */
    fun ccTaskSummary(pending: Int, inProgress: Int, completed: Int): String =
        s(
            "+$pending pending · $inProgress in progress · $completed completed",
            "+$pending 待办 · $inProgress 进行中 · $completed 已完成",
        )

    fun ccSubagentRosterSummary(running: Int, activity: String?): String {
        val summary = if (running == 1) {
            // Chinese has no plural form, so both branches produce the same Chinese text; only the
            // English wording depends on the count. This branch is reached only when running is 1,
            // so "$running" in the Chinese text always renders as 1.
            s("1 subagent running", "$running 个子 Agent 运行中")
        } else {
            s("$running subagents running", "$running 个子 Agent 运行中")
        }
        // A null or empty activity drops the " · " separator entirely. For example, (2, "Reading
        // files") gives "2 subagents running · Reading files", while (2, null) gives just "2
        // subagents running".
        return if (activity.isNullOrEmpty()) summary else "$summary · $activity"
    }

    /**
     * Status keys outside the four known ones are shown raw and untranslated. A new status
     * therefore still shows up, just in its raw form.
     */
    fun ccSubagentStatus(status: String): String = when (status) {
        "running" -> s("Running", "运行中")
        "completed" -> s("Completed", "已完成")
        "failed" -> s("Failed", "失败")
        "killed" -> s("Stopped", "已停止")
        else -> status
    }

    val ccSubagentUntitled: String get() = s("Subagent", "子 Agent")

    /**
     * Ids are joined with a locale-specific separator, and each id gets its own "#". ["3", "7"]
     * gives "Blocked by #3, #7" and "被 #3、#7 阻塞". An empty list still renders a lone "#".
     */
    fun ccTaskBlockedBy(ids: List<String>): String =
        s(
            "Blocked by #${ids.joinToString(", #")}",
            "被 #${ids.joinToString("、#")} 阻塞",
        )
    val ccBadgeLiveSync: String
        get() = s("Live · synced with Mac", "实时·与 Mac 同步")

    val ccBadgeExternalOpenTerminal: String
        get() = s("Open in Mac terminal", "在 Mac 终端中打开")

    /**
     * This text spells out that sending from the phone starts a new session instead of taking over
     * the terminal session. It must stay accurate to that behavior.
     */
    val ccExternalOpenNotice: String
        get() = s(
            "This session is running in a Mac terminal. You can view it here; sending a message from the phone starts a new session instead of taking over the terminal session.",
            "此会话正在 Mac 终端中运行。手机可查看；从这里发送消息时会新建一个会话，不会接管终端里的原会话。",
        )

    val ccResultTag: String get() = s("Result", "结果")
    val ccRunningTag: String get() = s("Running", "运行中")
    val ccThinkingActive: String get() = s("Thinking", "思考中")
    val ccCopied2: String get() = s("Copied", "已复制")

    // Connected Mac card
    val ccConnectedMacTitle: String get() = s("Connected Mac", "已连接的 Mac")
    val ccConnectedMacOnline: String get() = s("Online", "在线")
    val ccConnectedMacOffline: String get() = s("Offline", "离线")

    fun ccConnectedMacLastSeen(whenStr: String): String =
        s("Last seen $whenStr", "最近活跃 $whenStr")

    /**
     * English puts the version after a bare "v", while Chinese uses a word and a space. "1.4"
     * gives "v1.4" or "版本 1.4".
     */
    fun ccConnectedMacVersion(v: String): String =
        s("v$v", "版本 $v")

    // Remove a single device from the connected-Mac sheet.
    val ccRemoveDevice: String
        get() = s("Remove this device", "移除此设备")

    val ccRemoveDeviceConfirmTitle: String
        get() = s("Remove this Mac?", "移除此 Mac？")

    /**
     * This warns that reconnecting needs the installer to be re-run. It is shown before removal is
     * confirmed.
     */
    val ccRemoveDeviceConfirmMessage: String
        get() = s(
            "This Mac will be disconnected from your account. Re-run the installer to reconnect it.",
            "这台 Mac 将断开与你账号的连接,需重新运行安装命令才能再次连接。",
        )

    val ccRemoveDeviceFailed: String
        get() = s("Couldn't remove — try again", "移除失败,请重试")

    // Bind-request permission
    val ccPendingTitle: String
        get() = s("Another Mac wants to connect", "另一台 Mac 想要连接")

    /**
     * Each locale wraps name in its own quotation marks, and name is inserted unescaped.
     */
    fun ccPendingMessage(name: String): String =
        s(
            "“$name” is requesting to take over Claude Code for this account. Approving replaces the currently connected Mac.",
            "「$name」正在请求接管此账号的 Claude Code。批准后将取代当前已连接的 Mac。",
        )

    val ccPendingApprove: String
        get() = s("Approve", "批准")

    val ccPendingReject: String
        get() = s("Reject", "拒绝")

    val ccPendingActionFailed: String
        get() = s("Action failed — try again", "操作失败,请重试")

    // Grok skill sheet
    val grokCloudSkillsTitle: String
        get() = s("Grok Skills", "Grok 技能")
    val grokCloudSkillsSubtitle: String
        get() = s("Manage Grok skills installed on your Mac", "管理你 Mac 上已安装的 Grok 技能")
    val grokCloudSkillsEmpty: String
        get() = s("No Grok skills installed on your Mac", "Mac 上没有已安装的 Grok 技能")
    /**
     * The text is worded as an instruction for the agent rather than as a label. q is inserted
     * verbatim inside the quotes, and the install path is the same in both languages.
     */
    fun grokInstallSkillPrompt(q: String): String = s(
        "Please install a Grok skill for me: “$q”. Search for and find the best match, then install it as a user-level skill (in ~/.grok/skills/).",
        "请帮我安装一个 Grok 技能（skill）：「$q」。请搜索并找到最匹配的那个，安装为我的用户级技能（目录 ~/.grok/skills/）。",
    )

    // Cursor skill sheet
    val cursorCloudSkillsTitle: String
        get() = s("Cursor Skills", "Cursor 技能")

    val cursorCloudSkillsSubtitle: String
        get() = s("Manage Cursor skills installed on your Mac", "管理你 Mac 上已安装的 Cursor 技能")

    /**
     * This is a getter, so s runs on every read. A stored val would keep whichever language was
     * active when L10n first initialized. Every entry below uses the same pattern.
     */
    val cursorCloudSkillsEmpty: String
        get() = s(
            en = "No Cursor skills installed on your Mac",
            zh = "Mac 上没有已安装的 Cursor 技能",
        )
    /**
     * q is inserted as-is, like ccInstallSkillPrompt, but the target directory is the Cursor one.
     * This prompt does not ask for a summary at the end.
     */
    fun cursorInstallSkillPrompt(q: String): String = s(
        en = "Please install a Cursor skill for me: “$q”. Search for and find the best match, then install it as a user-level skill (in ~/.cursor/skills/).",
        zh = "请帮我安装一个 Cursor 技能（skill）：「$q」。请搜索并找到最匹配的那个，安装为我的用户级技能（目录 ~/.cursor/skills/）。",
    )

    /**
     * Positional arguments follow the named order used above: English first, Chinese second.
     * Swapping them would show each string in the other language.
     */
    val ccCloudSkillsTitle: String get() = s("Claude Code Skills", "Claude Code 技能")
    val ccCloudSkillsSubtitle: String
        get() = s(
            "Manage skills installed on your Mac",
            "管理你 Mac 上已安装的技能",
        )
    val ccCommands: String get() = s("Commands", "命令")
    /**
     * This has the same text as ccCommands but is a separate entry, so changing one leaves the
     * other as it is.
     */
    val codexCommands: String get() = s("Commands", "命令")
    // Short tag for the commands toggle; the same text in every language.
    val agentCommandsShort: String get() = "Cmd"
    val ccNewSessionShort: String get() = s("New", "新会话")
    val agentMic: String get() = s("Hold to talk", "按住说话")
    val agentKeyboard: String get() = s("Keyboard", "键盘")
    val agentAttach: String get() = s("Attach", "添加附件")
    val agentRecording: String
        get() = s(
            "Recording… release to insert, slide up to cancel",
            "录音中…松开转文字,上滑取消",
        )

    val ccCloudSkillsSection: String get() = s("Skills", "技能")
    val ccCloudCommandsSection: String get() = s("Commands", "命令")
    val ccCloudSkillsLoading: String get() = s("Loading skills from your Mac…", "正在从 Mac 读取技能…")
    val ccCloudSkillsEmpty: String get() = s("No skills installed on your Mac", "Mac 上没有已安装的技能")
    val ccCloudCommandsEmpty: String get() = s("No custom commands", "没有自定义命令")
    val ccCloudSkillsBridgeOffline: String get() = s("Mac bridge offline", "Mac 桥接离线")
    val ccCloudSkillsBridgeOfflineHint: String
        get() = s(
            "Run belmevo-cc-bridge on your Mac, then retry.",
            "请在 Mac 上运行 belmevo-cc-bridge 后重试。",
        )
    val ccCloudSkillsLoadFailed: String
        get() = s(
            "Couldn't load your skills — try again.",
            "暂时无法读取技能列表，请稍后重试。",
        )
    val ccCloudSkillSourceUser: String get() = s("User", "用户")
    val ccCloudSkillSourcePlugin: String get() = s("Plugin", "插件")
    val ccCloudSkillSourceProject: String get() = s("Project", "项目")
    val ccCloudCommandReadOnly: String get() = s("Read-only", "只读")
    val ccSkillDetailDescription: String get() = s("About", "说明")
    val ccSkillDetailHowToUse: String get() = s("How to use", "怎么用")
    val ccSkillDetailSource: String get() = s("Source", "来源")
    /**
     * The Chinese text keeps the English phrase "use the $name skill" unchanged, so users type the
     * same phrase whatever the UI language.
     */
    fun ccSkillInvokeHint(name: String): String = s(
        "Say “use the $name skill” in chat to invoke it",
        "在对话里说「use the $name skill」即可调用",
    )
    /**
     * name is shown exactly as given, with nothing added before it, so any leading character must
     * already be part of name.
     */
    fun ccCommandInvokeHint(name: String): String = s(
        "Type $name in chat",
        "在对话里输入 $name",
    )

    val ccInstallSkillButton: String get() = s("Install new skill", "安装新技能")
    val ccInstallSkillTitle: String get() = s("Install a new skill", "安装新技能")
    val ccInstallSkillPlaceholder: String
        get() = s(
            "What skill? Describe it — typos are fine",
            "想装什么技能？随便描述，拼错也没关系",
        )
    val ccInstallSkillBlurb: String
        get() = s(
            "We'll ask your Claude Code to find and install it.",
            "我们会直接让你的 Claude Code 去找到并安装它。",
        )
    val ccInstallSkillSend: String get() = s("Install", "去安装")
    val ccInstallSkillBridgeOffline: String
        get() = s(
            "Your Mac must be online to install", "需要 Mac 在线才能安装",
        )
    /**
     * q goes into the prompt verbatim between the quotes, with no trimming or escaping here. The
     * text names the user-level target directory and asks for a one-sentence summary of what was
     * installed and how to call it.
     */
    fun ccInstallSkillPrompt(q: String): String = s(
        en = "Please install a Claude Code skill for me: “$q”. Search for and find the best match, then install it as a user-level skill (in ~/.claude/skills/). If there are several candidates, pick the one closest to my description. When you're done, tell me in one sentence which skill you installed and how to invoke it.",
        zh = "请帮我安装一个 Claude Code 技能（skill）：「$q」。请搜索并找到最匹配的那个，安装为我的用户级技能（目录 ~/.claude/skills/）。如果有多个候选，选最贴近我描述的一个。安装完成后，用一句话告诉我装了哪个技能、以及怎么调用它。",
    )

    val ccNoRecapYet: String get() = s("Session in progress — no recap yet", "会话进行中，暂无摘要")
    val ccVoiceTargetHint: String get() = s("Voice input lands here", "语音将发送到这里")
    val ccCurrentSession: String get() = s("Current session", "当前会话")
    val ccOtherSessions: String get() = s("Other sessions", "其他会话")
    val homeSessionsTitle: String get() = s("SESSIONS", "会话")
    /**
     * The Chinese unit "个" is a general measure word that follows a count, not a translation of
     * "sessions".
     */
    val homeSessionsUnit: String get() = s("sessions", "个")
    val ccVoiceReplied: String get() = s("Sent", "已发送")
    val voiceSentOut: String get() = s("Sent out", "已发出")
    val ccVoiceRetry: String get() = s("Failed · Retry", "发送失败 · 重试")
    /**
     * English adds "s" for every n except exactly 1, so 0 gives "0 msgs", 1 gives "1 msg" and 2
     * gives "2 msgs". Chinese has no plural and puts the count straight before the measure word,
     * as in "3条".
     */
    fun ccCountShort(n: Int): String = s("$n msg${if (n == 1) "" else "s"}", "${n}条")
    /**
     * Same plural rule as ccCountShort: 1 gives "1 message" and 5 gives "5 messages". The Chinese
     * form wraps the number in "共 … 条消息".
     */
    fun ccMessagesCount(n: Int): String =
        s("$n message${if (n == 1) "" else "s"}", "共 $n 条消息")
    val ccHomeNoCurrentTitle: String get() = s("No current session selected", "未选择当前会话")
    val ccHomeNoCurrentBody: String
        get() = s(
            "Choose any Claude Code session below to make it current. Hardware voice will be sent there.",
            "点下面任一 Claude Code 会话即可设为当前会话，硬件语音会发送到它。",
        )
    val ccHomeCurrentUnavailableTitle: String
        get() = s("Current session unavailable", "当前会话不可用")
    val ccHomeCurrentUnavailableBody: String
        get() = s(
            "It may have ended, or has not synced back yet. Choose a session below to set a new current session.",
            "它可能已结束，或还没有同步回来。选择下面任一会话后，硬件语音会发送到新的当前会话。",
        )
    val ccHomeNoSessionsTitle: String get() = s("No Claude Code sessions yet", "还没有 Claude Code 会话")
    val ccHomeNoSessionsBody: String
        get() = s(
            "Create a session in Chat, or start one with Claude Code in your Mac terminal.",
            "在对话页新建一个会话，或在 Mac 终端用 Claude Code 开一个。",
        )
    val ccHomeDraftTitle: String get() = s("New session · Draft", "新会话 · 草稿")
    val ccHomeDraftBody: String
        get() = s(
            "A local draft — not sent yet. The session is created only when you send, and hardware voice goes to it.",
            "本地草稿，还没发送。发送后才会创建会话，硬件语音也会发到它。",
        )
    val ccOpenChat: String get() = s("Open chat", "打开对话")
    val ccSwitchSessionTitle: String get() = s("Switch session", "切换会话")
    fun ccSwitchSessionMessage(name: String): String = s(
        "Switch to “$name” and open the chat?",
        "切换到「$name」并进入对话？",
    )
    val ccSwitchSessionConfirm: String get() = s("Switch", "切换")

    /**
     * Both arguments are "Codex", so the title reads the same in either language.
     */
    val codexTitle: String get() = s("Codex", "Codex")
    val codexSubtitle: String get() = s("All your Codex sessions", "本机所有 Codex 会话")
    val codexBridgeOnline: String get() = s("Bridge connected", "桥接已连接")
    val codexBridgeOffline: String
        get() = s(
            "Bridge offline — run belmevo-codex-bridge on your Mac",
            "桥接离线 — 请在 Mac 上运行 belmevo-codex-bridge",
        )
    val codexDesktopClosedBanner: String get() = s("Codex desktop app not open", "Codex 桌面端未打开")
    val codexDesktopClosedDetail: String
        get() = s(
            "Messages still run on your Mac, but won't appear live in the desktop app. Open ChatGPT to resume.",
            "消息仍会在 Mac 上执行,但不会实时显示在桌面 App 里。打开 ChatGPT 即可恢复。",
        )

    // Codex desktop app presence.
    val codexDesktopLabel: String get() = s("Codex desktop", "Codex 桌面端")
    val codexDesktopOpen: String get() = s("Open", "已打开")
    val codexDesktopClosed: String get() = s("Not open", "未打开")
    val codexDesktopUnknown: String get() = s("Status unknown", "状态未知")
    val codexPinned: String get() = s("Pinned", "置顶")
    val codexArchived: String get() = s("Archived", "已归档")
    val codexSidebarSyncing: String get() = s("Syncing sidebar…", "正在同步侧边栏…")
    val codexSidebarSynced: String get() = s("Sidebar synced", "侧边栏已同步")
    val codexSidebarDegraded: String get() = s("Degraded sync", "降级同步")
    val codexSidebarStale: String get() = s("Sync stale", "同步已过期")
    val codexSidebarOffline: String get() = s("Mac offline", "Mac 离线")
    val codexArchiveSession: String get() = s("Archive", "归档")
    val codexUnarchiveSession: String get() = s("Unarchive", "取消归档")
    val codexSidebarMutationFailed: String get() = s("Couldn’t update session", "无法更新会话")
    /**
     * The getter body starts on the next line, and it behaves exactly like the single-line
     * getters.
     */
    val codexSidebarMutationFailedDetail: String
        get() =
            s(
                "The Mac did not confirm the change. The previous sidebar state is unchanged.",
                "Mac 未确认这次更改，侧边栏仍保持原状态。",
            )
    val codexSidebarRefreshFailed: String
        get() = s("Sync failed — showing the previous list", "同步失败，继续显示上次列表")
    val codexSearchSessions: String get() = s("Search sessions", "搜索会话")
    val codexNoSearchResults: String get() = s("No matching sessions", "没有匹配的会话")
    val codexShowEarlier: String
        get() = s("Show earlier conversations", "加载更早的对话")
    val codexShowEarlierLoading: String
        get() = s("Loading earlier conversations…", "正在加载更早的对话…")
    val codexShowEarlierFailed: String
        get() = s("Couldn't load. Tap to retry", "加载失败，点按重试")
    /**
     * English uses "conversations" for every count, including 1.
     */
    fun codexShowingNewest(count: Int): String =
        s("Showing the newest $count conversations", "已显示最近 $count 条对话")
    val codexSearchOnComputer: String
        get() = s("Search earlier conversations on the computer", "在电脑上搜索更早的对话")
    val codexSearchOnComputerLoading: String
        get() = s("Searching the computer…", "正在电脑上搜索…")
    val codexSearchOnComputerFailed: String
        get() = s("Search failed. Tap to retry", "搜索失败，点按重试")
    val codexNoMatchOnComputer: String
        get() = s("No matching conversations on the computer", "电脑上没有匹配的对话")
    /**
     * count and folder are inserted in the same order in both languages. folder appears exactly as
     * passed.
     */
    fun codexLoadedInFolder(count: Int, folder: String): String =
        s("Loaded $count, in $folder", "已加载 $count 条，在 $folder 文件夹")
    val codexSessionNotOnComputer: String
        get() = s("This conversation isn't on the computer", "电脑上没有这个会话")
    val codexNoProjectFolder: String get() = s("No project folder", "无项目目录")
    val codexRunning: String get() = s("running", "运行中")
    val codexIdle: String get() = s("idle", "空闲")
    val codexPending: String get() = s("pending", "等待中")
    val codexNoSessions: String get() = s("No sessions found", "未发现会话")
    val codexNewSession: String get() = s("New session", "新建会话")
    val codexNewSessionShort: String get() = s("New", "新会话")
    val codexAwaitingApproval: String get() = s("Awaiting approval", "等待批准")
    val codexNeedsInput: String get() = s("Needs input", "需要输入")
    val codexCompleted: String get() = s("Completed", "已完成")
    val codexAttaching: String get() = s("Connecting…", "正在连接会话...")
    val codexComposePlaceholder: String get() = s("Message Codex…", "发消息给 Codex...")
    val codexSend: String get() = s("Send", "发送")
    val codexStopRequesting: String get() = s("Sending stop request…", "正在发送停止指令…")
    val codexStopConfirming: String get() = s("Confirming stop…", "正在确认停止结果…")
    val codexStopUnconfirmed: String get() = s("Stop not confirmed", "停止结果尚未确认")
    val codexStopRejected: String get() = s("Cannot send stop request", "无法发送停止指令")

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

    // ── Quanemex AI promo ──

    val ocgQuanemexAIPromo: String
        get() = s(
            "No server needed. Quanemex AI is a cloud-powered assistant that works out of the box — voice chat, scheduling, skills, and more.",
            "无需自建服务器，Quanemex AI 提供云端智能助手，开箱即用。支持语音对话、日程管理、技能扩展等全部功能。"
        )
    val ocgUseQuanemexAI: String
        get() = s("Use Quanemex AI", "使用 Quanemex AI")

    val hgTitle: String
        get() = s("Connect My Hermes", "连接 My Hermes")

    val hgSubtitle: String
        get() = s(
            "Connect Quanemex hardware to any OpenAI-compatible AI on your computer",
            "将 Quanemex 硬件连接到你电脑上的任何 OpenAI 兼容 AI"
        )

    /**
     * The package name is left untranslated in both languages, so a rename must touch both texts.
     */
    val hgStep1Title: String
        get() = s("Install belmevo-bridge", "安装 belmevo-bridge")

    val hgStep2Title: String
        get() = s("Run the pairing command", "运行配对命令")

    /**
     * The digit count appears in both texts here and in hgCodePlaceholder. A different code length
     * means editing all four texts.
     */
    val hgStep3Title: String
        get() = s("Enter the 6-digit code from your terminal", "输入终端显示的 6 位配对码")

    /**
     * This matches the 6 digits stated in hgStep3Title.
     */
    val hgCodePlaceholder: String
        get() = s("6-digit code", "6 位配对码")

    val hgPairing: String
        get() = s("Pairing...", "正在配对...")

    val hgPairedSuccess: String
        get() = s("Paired successfully!", "配对成功！")

    val hgDone: String
        get() = s("Done", "完成")

    /**
     * The command is quoted in the English text but unquoted in the Chinese one. If the command
     * name changes, update it in both languages.
     */
    val hgInfoBolt: String
        get() = s("After pairing, run 'belmevo-bridge start' to connect", "配对后运行 belmevo-bridge start 即可连接")

    val hgInfoLock: String
        get() = s(
            "Your AI data stays local — only control signals go through the cloud",
            "你的 AI 数据保留在本地，只有控制信号经过云端"
        )

    // ── Hardware / Ring ──

    val hwSilentMode: String
        get() = s("Mute", "静音")

    /**
     * The English text is in uppercase. Any case change has to be made in the text here, since the
     * code applies none.
     */
    val hwQuanemexClip: String
        get() = s("QUANEMEX ACCESSORY", "QUANEMEX 配件")

    /**
     * Like hwQuanemexClip, the uppercase is written into the text itself.
     */
    val ringProductName: String
        get() = s("QUANEMEX RING", "QUANEMEX 戒指")

    val ringTagline: String
        get() = s("Voice-first AI assistant you wear", "语音优先的可穿戴 AI 助手")

    val hwAlreadyHaveOne: String
        get() = s("Already have one?", "已有设备？")

    val hwSignInToConnect: String
        get() = s("Sign in to connect", "登录以连接")

    val hwActivateDevice: String
        get() = s("Activate your device", "激活您的设备")

    val ringDiscover: String
        get() = s("Discover Quanemex Ring", "了解 Quanemex Ring")

    val ringOrderNow: String
        get() = s("Order Now", "立即预订")

    val ringOrderDone: String
        get() = s("Reserved ✓", "已预订 ✓")

    val ringPreorderBadge: String
        get() = s("Preorder", "预售中")

    val ringPreorderDoneTitle: String
        get() = s("You're on the list!", "预订成功")

    /**
     * The email is inserted exactly as given in both languages. An empty string leaves a gap in
     * the sentence, for example "We've recorded  — we'll notify you…".
     */
    fun ringPreorderDoneMsg(email: String): String = s(
        "We've recorded $email — we'll notify you the moment Quanemex Ring launches.",
        "已记录你的邮箱 $email，Quanemex Ring 发售时会第一时间通知你。"
    )

    val ringPreorderAgainTitle: String
        get() = s("Already on the list", "你已在预订名单中")

    val ringPreorderAgainMsg: String
        get() = s(
            "Your email is already registered — we'll notify you first when it launches.",
            "你的邮箱已经登记过了，发售时会第一时间通知你。"
        )

    val ringPreorderFailTitle: String
        get() = s("Something went wrong", "预订失败")

    val ringPreorderFailMsg: String
        get() = s("Network error — please try again later.", "网络异常，请稍后重试。")

    /**
     * This has the same text as hwDeviceConnected. They are separate properties, so editing one
     * leaves the other unchanged.
     */
    val hwConnected: String
        get() = s("Connected", "已连接")

    val hwDisconnected: String
        get() = s("Disconnected", "未连接")

    val hwSerial: String
        get() = s("Serial", "序列号")

    val hwBattery: String
        get() = s("Battery", "电量")

    val hwCharging: String
        get() = s("Charging", "充电中")

    /**
     * The text carries no number and no plural handling. It stays the same whatever the quantity,
     * and the Chinese text already includes a measure word.
     */
    val hwDevices: String
        get() = s("devices", "台设备")

    /**
     * This is identical to hwConnected; a change here does not carry over to it.
     */
    val hwDeviceConnected: String
        get() = s("Connected", "已连接")

    val hwDeviceOffline: String
        get() = s("Offline", "未检测到")

    val hwShutdown: String
        get() = s("Shut Down", "关机")

    val hwShutdownConfirmTitle: String
        get() = s("Shut Down Device?", "关闭设备？")

    /**
     * A trailing comma after the last argument is valid Kotlin and does not change the call. The
     * same applies to the other calls that end this way.
     */
    val hwShutdownConfirmMessage: String
        get() = s(
            "This will power off your Quanemex hardware. Long-press the button to turn it back on.",
            "这将关闭你的 Quanemex 硬件。长按按钮可重新开机。",
        )

    /**
     * This has the same text as chatDeleteSessionCancel, but the two are independent properties.
     */
    val hwShutdownCancel: String
        get() = s("Cancel", "取消")

    val hwShutdownSent: String
        get() = s(
            "Shutdown command sent. The device will disconnect within a few seconds (some hardware has no haptic feedback — that's normal). Long-press the device button to power it back on.",
            "关机命令已发送。设备会在几秒内断开连接（部分硬件没有震动提示，属正常）。长按设备按钮可重新开机。",
        )

    val hwShutdownNotReady: String
        get() = s(
            "The device is still re-establishing its connection, so the shutdown command can't be sent yet. Wait a few seconds and try again.",
            "设备正在重新建立连接，关机命令还发不出去。请等几秒再试一次。",
        )

    val hwShutdownNoConnection: String
        get() = s(
            "No connected hardware detected — can't send the shutdown command.",
            "没有检测到已连接的硬件，无法发送关机命令。",
        )

    val hwOk: String
        get() = s("OK", "好")

    val homeDeviceImageDesc: String
        get() = s("Quanemex device", "Quanemex 设备")

    // ── Chat (new session / scroll / attachment) ──

    val chatNewSession: String
        get() = s("New session", "新建会话")

    val chatNoSessions: String
        get() = s("No sessions found", "未发现会话")

    val chatSessionsTitle: String
        get() = s("Sessions", "会话")

    /**
     * Like hwDevices, this text has no count of its own and no plural handling.
     */
    val chatSessionsActive: String
        get() = s("active", "个进行中")

    val chatDeleteSession: String
        get() = s("Delete", "删除")

    val chatDeleteSessionTitle: String
        get() = s("Delete Session", "删除会话")

    /**
     * This is identical to hwShutdownCancel; a change here does not carry over to it.
     */
    val chatDeleteSessionCancel: String
        get() = s("Cancel", "取消")

    val chatRefreshSession: String
        get() = s("Refresh session", "刷新会话")

    val chatRefresh: String
        get() = s("Refresh", "刷新")

    val chatScrollToBottom: String
        get() = s("Scroll to bottom", "滚动到底部")

    val chatScrollToTop: String
        get() = s("Scroll to top", "滚动到顶部")

    val chatRemoveAttachment: String
        get() = s("Remove attachment", "移除附件")

    val chatStickyAttachment: String
        get() = s("[Attachment]", "[附件]")

    val chatSendWaitingForConnection: String
        get() = s("Network problem · Retrying", "网络问题 · 正在重试")

    val chatSendQueued: String
        get() = s("Queued", "排队中")

    val chatSendNotSent: String
        get() = s("Not sent", "未发送")

    /**
     * The failure reasons from here through chatSendFailureTargetChanged start in lowercase in
     * English, unlike the sentence-case titles elsewhere.
     */
    val chatSendFailureUploadFailed: String
        get() = s("attachment upload failed", "附件上传失败")

    val chatSendFailureTooLarge: String
        get() = s("attachment too large", "附件太大")

    val chatSendFailureUnsupported: String
        get() = s("attachment type not supported", "附件类型不支持")

    val chatSendFailureNotAuthorized: String
        get() = s("signed out", "登录已失效")

    val chatSendFailureMissing: String
        get() = s("attachment no longer available", "附件已丢失")

    val chatSendFailureNoReceipt: String
        get() = s("no delivery receipt", "未收到送达确认")

    val chatSendFailureQueueExpired: String
        get() = s("queue expired", "排队已过期")

    val chatSendFailureServerRefused: String
        get() = s("not accepted by the server", "服务器未接收")

    val chatSendFailureComputerOffline: String
        get() = s("computer offline", "电脑不在线")

    val chatSendFailureTargetChanged: String
        get() = s("send target changed", "发送目标已变更")

    val quanemexPreviousQuestionLoading: String
        get() = s("Finding the previous question…", "正在查找上一条提问…")

    val quanemexPreviousQuestionFailed: String
        get() = s(
            "Previous question unavailable. Tap to retry.",
            "上一条提问暂未加载，点按重试",
        )

    val chatCancelQueued: String
        get() = s("Cancel queued message", "取消排队")

    val chatAttach: String
        get() = s("Attach", "添加附件")

    val chatVoice: String
        get() = s("Voice", "语音")

    val chatDismissQuote: String
        get() = s("Dismiss quote", "取消引用")

    val agentCreateUnexpectedResponse: String
        get() = s("Unexpected server response", "服务器响应异常")

    val agentCreateFailed: String
        get() = s("Failed to create agent", "创建智能体失败")

    val developerModeEnabled: String
        get() = s("Developer mode enabled", "已开启开发者模式")

    val signUpFailed: String
        get() = s("Sign up failed", "注册失败")

    val e2eSupportKeyNotProvisioned: String
        get() = s(
            "Support public key not yet provisioned — grants temporarily unavailable.",
            "客服公钥尚未配置，暂时无法授权。",
        )

    val commonClose: String
        get() = s("Close", "关闭")

    val commonCopy: String
        get() = s("Copy", "复制")

    /**
     * The property is named test and returns a user-visible label, so it is part of the translated
     * set like the others.
     */
    val test: String
        get() = s("Test", "测试")

    val skillsGroupWorkspace: String
        get() = s("Workspace Skills", "工作区技能")
    val skillsGroupBuiltIn: String
        get() = s("Built-in Skills", "内置技能")
    val skillsGroupInstalled: String
        get() = s("Installed Skills", "已安装技能")
    val skillsGroupExtra: String
        get() = s("Extra Skills", "额外技能")
    val skillsGroupOther: String
        get() = s("Other Skills", "其他技能")
    val dismiss: String
        get() = s("Dismiss", "忽略")
    /**
     * The English text is just "Clear", while the Chinese text says "clear search". The two
     * languages do not match word for word here.
     */
    val clearSearch: String
        get() = s("Clear", "清除搜索")

    // ── Account deletion / unbind ────────────────

    val unbindAction: String
        get() = s("Unbind", "解绑")

    val unbindConfirm: String
        get() = s("Confirm Unbind", "确认解绑")

    val unbindFailed: String
        get() = s("Unbind failed. Please try again.", "解绑失败，请重试")

    /**
     * The name is interpolated as is, with no trimming or fallback. An empty name yields "Unbind
     * ?".
     */
    fun unbindSheetTitle(name: String): String =
        s("Unbind $name?", "解绑 $name？")

    val unbindSectionImmediate: String
        get() = s("Effective immediately", "立即失效")
    val unbindSectionImmediateSub: String
        get() = s("Re-authorize or re-bind to restore", "恢复需重新授权/绑定")
    /**
     * The 7-day period is written into both languages here and again in the next property. If the
     * grace period length changes, all four texts have to be edited together.
     */
    val unbindSectionGrace: String
        get() = s("Deleted after 7 days", "7 天后永久删除")
    /**
     * This must stay consistent with the day count in unbindSectionGrace above.
     */
    val unbindSectionGraceSub: String
        get() = s("Rebind within 7 days to auto-restore", "期间重新绑定可自动恢复")
    val unbindSectionRetained: String
        get() = s("Not affected", "不受影响")

    /// Badge text for an unbound item, with the date its data is deleted.
    fun unbindGraceBadge(date: String): String =
        s("Unbound · data deleted on $date, rebind to restore", "已解绑 · 数据将于 $date 删除，重新绑定可恢复")

    /// Toast text giving the number of restored sessions.
    fun unbindRestoredToast(n: Int): String =
        s("Restored $n session${if (n == 1) "" else "s"}", "已恢复 $n 条会话")

    val unbindRestoredGeneric: String
        get() = s("Rebound — your data has been restored", "已重新绑定，数据已恢复")

    val unbindAgentCrossDeviceCaveat: String
        get() = s(
            "Session transcripts live on the original Mac. The cloud restores the session list and cached snippets only.",
            "会话正文存于原 Mac 本地，云端恢复的是会话列表与缓存片段",
        )

    // Unbind data list
    val unbindFastclawImmediate: String
        get() = s("Your managed instance stops; its access credentials are revoked", "托管实例立即停止，访问凭证撤销")
    val unbindFastclawGrace: String
        get() = s("The managed instance and its configuration", "托管实例及其配置")
    val unbindFastclawRetained: String
        get() = s("Usage & billing records (account-level, kept until account deletion)", "用量计费记录（账号级凭据，随账号保留）")
    val unbindAgentImmediateBinding: String
        get() = s("The Mac binding and bridge connection (re-bind on the Mac to restore)", "Mac 绑定与桥接连接（恢复需在 Mac 上重新绑定）")
    val unbindAgentImmediateTerms: String
        get() = s("Accepted terms records", "已同意的使用条款记录")
    val unbindAgentGraceSessions: String
        get() = s("Cloud session list, streams and cached transcript snippets", "云端会话列表、流式记录与缓存片段")
    val unbindRelayImmediate: String
        get() = s("Relay connection credentials (your OpenClaw must re-pair)", "中继连接凭证（OpenClaw 需重新配对）")
    val unbindRelayGrace: String
        get() = s("The instance record and its configuration", "实例记录与配置")
    val unbindHermesImmediate1: String
        get() = s("Connection credentials", "连接凭证")
    /**
     * The Chinese text keeps "API Key" in English.
     */
    val unbindHermesImmediate2: String
        get() = s("Your AI API key (deleted from the cloud immediately)", "您的 AI API Key（立即从云端删除）")
    /**
     * The Chinese text keeps "Base URL" in English.
     */
    val unbindHermesGrace: String
        get() = s("Instance configuration (model, base URL)", "实例配置（模型、Base URL）")

    // ── Harness ─

    val harnessReturnToQuanemex: String
        get() = s("Return to Quanemex AI", "返回 Quanemex AI")

    // ── Agents — Harness ──────────────────────────────────────────

    val harnessRefresh: String get() = s("Refresh Harness jobs and agents", "刷新工单和智能体")
    val harnessWorkspace: String get() = s("Workspace", "工作区")
    val harnessTaskPlaceholder: String get() = s("Describe a task for your Mac…", "描述一个要在 Mac 上完成的任务…")
    val harnessAgents: String get() = s("Agents", "智能体")
    val harnessExpandAgents: String get() = s("Expand agent preferences", "展开智能体选择")
    val harnessCollapseAgents: String get() = s("Collapse agent preferences", "收起智能体选择")
    val harnessTaskDecides: String get() = s("Task decides", "按任务选择")
    fun harnessPreferredCount(count: Int): String =
        s("$count preferred", "优先 $count 个")
    val harnessMacOffline: String get() = s("Mac offline", "Mac 离线")
    val harnessNotInstalled: String get() = s("Not installed", "未安装")
    val harnessSignedOut: String get() = s("Signed out", "未登录")
    val harnessPolicyUnavailable: String get() = s("Policy unavailable", "策略不支持")
    val harnessFolderUnavailable: String get() = s("Folder unavailable", "目录不可用")
    val harnessAvailable: String get() = s("available", "可用")
    val harnessPreferred: String get() = s("preferred", "优先")
    val harnessUsageUnavailable: String get() = s("usage unavailable", "用量未知")
    /**
     * The percent is printed unchecked with a literal % sign, so 42 gives "42% remaining".
     */
    fun harnessUsageRemaining(percent: Int): String =
        s("$percent% remaining", "剩余 $percent%")
    val remoteControlEyebrow: String get() = s("Built for Vibe Coding", "专为 Vibe Coding 的")
    val remoteControl: String get() = s("Remote Control", "远程控制")

    val remoteControlSubtitle: String
        get() = s("Securely connect to your computer from your phone", "从手机安全连接你的电脑")

    val remoteAllDevices: String get() = s("All Devices", "全部设备")
    val remoteThisDevice: String get() = s("This Device", "这台设备")
    val remoteThisPhone: String get() = s("This Android", "本机")
    val remoteMyMacs: String get() = s("My Computers", "我的电脑")
    val remoteLookingForMacs: String get() = s("Looking for computers on your account…", "正在查找同账号的电脑…")
    val remoteNoMac: String get() = s("No Computer Found", "尚未发现电脑")

    val remoteNoMacHint: String
        get() = s(
            "Open Quanemex on your computer and sign in to the same account. It will appear here automatically.",
            "在电脑上打开 Quanemex 并登录同一账号，它会自动出现在这里。",
        )

    val remotePrivacyFooter: String
        get() = s(
            "Screen video and control input use an encrypted connection. Quanemex Cloud does not store your desktop video.",
            "桌面画面和控制输入通过加密链路传输；Quanemex Cloud 不存储你的桌面画面。",
        )

    val remoteLoadFailed: String get() = s("Could not load remote computers.", "无法加载远程电脑。")
    val remoteMacListUnavailable: String get() = s("Could not load computers", "暂时无法加载电脑")

    val remoteLoadFailedFooter: String
        get() = s("Your last synced devices remain available. You can retry anytime.", "当前仍显示上次同步的设备，你可以随时重试。")

    val remoteConnectMac: String get() = s("Connect to This Computer", "连接这台电脑")
    val remotePrivacyActive: String get() = s("Privacy screen on", "防窥中")
    val remotePrivacyUnlock: String get() = s("Unlock screen", "解除防窥")
    val remotePrivacyUnlocking: String get() = s("Unlocking…", "正在解除…")
    val remotePrivacyUnlocked: String get() = s("Unlocked", "已解除")
    val remotePrivacyWaiting: String get() = s("Sent — waiting for the Mac", "已发送，等待 Mac 确认")
    val remotePrivacyFailed: String get() = s("Couldn't unlock — try again", "解除失败，请重试")
    val remotePrivacyHostOffline: String get() = s("The Mac is offline", "Mac 不在线，无法解除")
    val remoteMacSettings: String get() = s("Computer Settings", "电脑设置")
    val remoteOnlineNow: String get() = s("Online now", "现在在线")
    val remoteOffline: String get() = s("Currently offline", "当前离线")
    val remoteConnectingQuanemex: String get() = s("Connecting to Quanemex…", "正在连接 Quanemex…")
    val remoteComputerName: String get() = s("Computer name", "电脑名称")
    val remoteSaveName: String get() = s("Save Name", "保存名称")

    val remoteQuality: String get() = s("Quality", "画质")
    val remoteQualityResponsive: String get() = s("Responsive", "流畅")
    val remoteQualityBalanced: String get() = s("Automatic (Default)", "自动（默认）")
    val remoteQualitySharp: String get() = s("Sharp", "清晰")

    /**
     * The resolutions and frame rates here are plain copy that nothing checks. Both languages
     * quote the same figures, so they must change together.
     */
    val remoteQualityFooter: String
        get() = s(
            "Automatic is 2560 / 30 fps, Responsive 1280 / 60, Sharp 3840 / 60. The chosen profile stays put; the network does not lower frame rate or shrink the picture. Changes apply to the next connection.",
            "自动档 2560／30 帧，流畅档 1280／60 帧，清晰档 3840／60 帧。选定档位固定发送，不按网络估计降帧或缩图。更改在下次连接生效。",
        )

    val remoteRecentSessions: String get() = s("Recent Sessions", "最近会话")
    val remoteNoRecentSessions: String get() = s("No recent sessions", "暂无连接记录")
    val remoteWaitingVideo: String get() = s("Waiting for Video", "正在等待画面")
    val remoteWaitingApproval: String get() = s("Waiting for Computer confirmation", "正在等待电脑确认")
    val remoteViewing: String get() = s("Viewing", "正在观看")
    val remoteControlling: String get() = s("Controlling", "正在控制")
    val remoteEndSession: String get() = s("End Session", "结束会话")
    val remoteClipboardSync: String get() = s("Sync clipboard", "同步剪贴板")
    val remoteClipboardSyncFooter: String
        get() = s("Sync copied text and images between computer and phone", "电脑和手机之间同步复制的文字和图片")
    val remoteClipboardReceived: String get() = s("Copied from computer", "已同步电脑剪贴板")
    val remoteClipboardPeerTooLarge: String get() = s("Computer clipboard is too large to sync", "电脑剪贴板内容过大，未同步")
    val remoteClipboardPaste: String get() = s("Paste to computer", "粘贴到电脑")
    val remoteClipboardSending: String get() = s("Sending to computer…", "正在发送到电脑…")
    val remoteClipboardDelivered: String get() = s("Copied to computer clipboard", "已复制到电脑剪贴板")
    val remoteClipboardSendFailed: String get() = s("Couldn't send to computer", "发送到电脑失败")
    val remoteClipboardTooLarge: String get() = s("Too large to send", "内容过大，无法发送")
    val remoteClipboardEmpty: String get() = s("Clipboard is empty", "剪贴板为空")
    val remoteClipboardReceiveFailed: String get() = s("Couldn't update phone clipboard", "无法写入手机剪贴板")

    // ── Codex readable table ──────────────────────────────────────

    val codexTableOpen: String get() = s("Open table", "展开表格")
    val codexTableTitle: String get() = s("Table", "表格")
    val codexTableSnapshot: String get() = s("Table · snapshot at opening", "表格 · 打开时的内容")
    val codexTableRead: String get() = s("Read", "逐条阅读")
    val codexTableCompare: String get() = s("Compare", "表格对照")
    val codexTableCopy: String get() = s("Copy complete table", "复制完整表格")
    val codexTableCopied: String get() = s("Complete table copied", "已复制完整表格")

    fun codexTableColumn(n: Int): String =
        s("Column $n", "第 $n 列")

    fun codexTableReadRow(n: Int): String =
        s("Read full row $n", "阅读第 $n 行全文")

    /**
     * The three counts are inserted as given. With shown = 5, rows = 40 and columns = 3 the
     * English text is "Preview: 5 rows · Open all 40 rows, 3 columns".
     */
    fun codexTablePreview(shown: Int, rows: Int, columns: Int): String =
        s(
            "Preview: $shown rows · Open all $rows rows, $columns columns",
            "预览前 $shown 行 · 查看全部 $rows 行、$columns 列",
        )

    /**
     * The suffix is added only for continuation pieces, so codexTableHeader(2, true) gives "Header
     * · column 2 (continued)" and with false it gives just "Header · column 2".
     */
    fun codexTableHeader(column: Int, continuation: Boolean): String {
        val base = s("Header · column $column", "表头 · 第 $column 列")
        return base + (if (continuation) s(" (continued)", "（续）") else "")
    }

    /**
     * This uses the same continuation rule as codexTableHeader. codexTableField(3, "Name", true)
     * gives "Row 3 · Name (continued)".
     */
    fun codexTableField(row: Int, header: String, continuation: Boolean): String {
        val base = s("Row $row · $header", "第 $row 行 · $header")
        return base + (if (continuation) s(" (continued)", "（续）") else "")
    }

    // Agent Play: spoken playback of the selected chat session.
    object AgentPlay {
        /**
         * This object calls isZh directly instead of going through s(). Each function builds its
         * whole sentence around the engine name for that language.
         */
        fun noSession(engine: String): String = if (isZh) {
            "还没有选择 $engine 会话。先去对话页打开一个会话,或按住说话直接开始。"
        } else {
            "No $engine session selected yet. Open one in Chat, or hold to talk to start."
        }

        fun emptySession(engine: String): String = if (isZh) {
            "当前会话还没有回复。按住说话,给 $engine 布置任务。"
        } else {
            "No replies in this session yet. Hold to talk to give $engine a task."
        }

        /**
         * Only minutes of 1 or more put a number in the text. Chinese needs no plural form, so
         * only the English branch varies the word.
         */
        fun running(engine: String, minutes: Int): String = if (isZh) {
            if (minutes >= 1) "$engine 还在处理中,已运行 $minutes 分钟。稍后再来听结果。"
            else "$engine 正在处理中,稍后再来听结果。"
        } else {
            // English picks the singular only at exactly 1, so minutes = 1 gives "1 minute in" and
            // 7 gives "7 minutes in". Zero or negative values take the shorter text with no count,
            // in both languages.
            if (minutes >= 1) "$engine is still working — $minutes minute${if (minutes == 1) "" else "s"} in. Check back soon." else "$engine is working on it. Check back soon."
        }

        val fetchFailed: String
            get() = s("Couldn't fetch the latest reply — check your network or Mac bridge.", "拿不到最新回复,请检查网络或 Mac 管家连接。")

        val codeOmitted: String get() = s("(code omitted)", "(代码部分略)")
        /**
         * Both forms begin with a closing mark, "…" or "。", so the text reads on from whatever
         * comes before it.
         */
        val truncated: String
            get() = s("… more in the session.", "。后面还有,详见会话。")

        val brief: String get() = s("Brief", "速览")
        val full: String get() = s("Full", "全文")
        val speaking: String get() = s("reading", "朗读中")
    }

    /**
     * Strings for the computer-focus "switch to this conversation?" hint.
     */
    object ComputerFocusHint {
        /**
         * This returns "" when not live, in either language, so callers can always prepend it. The
         * English form ends in a space so it can sit right before the computer name.
         */
        fun detectedPrefix(live: Boolean): String = when {
            !live -> ""
            isZh -> "检测到 "
            else -> "Detected on "
        }
        /**
         * A null, empty or whitespace-only name falls back to a generic label. Any other name is
         * returned trimmed, so "  Studio  " becomes "Studio".
         */
        fun computer(name: String?): String {
            val n = name?.trim()?.takeIf { it.isNotEmpty() }
            return n ?: if (isZh) "电脑" else "your computer"
        }

        fun usageLine(engine: String, live: Boolean, idleSeconds: Double?): String {
            // A live session wins, and idleSeconds is ignored even when it is present.
            if (live) {
                return if (isZh) "正在使用 $engine" else "Using $engine now"
            }
            val minutes = ComputerFocusHintPolicy.minutesAgo(idleSeconds)
            return when {
                // A null from minutesAgo falls back to the undated "recently used" wording instead
                // of showing a count.
                minutes != null -> if (isZh) "$minutes 分钟前使用过 $engine" else "Used $engine $minutes min ago"
                else -> if (isZh) "最近使用过 $engine" else "Recently used $engine"
            }
        }

        /**
         * This when has no else branch. Every ComputerFocusAttention value must have a string here
         * before the file compiles.
         */
        fun attention(value: ComputerFocusAttention): String = when (value) {
            ComputerFocusAttention.APPROVAL -> if (isZh) "等你批准" else "Needs approval"
            ComputerFocusAttention.REPLY -> if (isZh) "等你回复" else "Needs your reply"
        }

        val question: String get() = if (isZh) "是否切换？" else "Switch to it?"
        val cancel: String get() = if (isZh) "取消" else "Cancel"
        val switchAction: String get() = if (isZh) "切换" else "Switch"
        val retry: String get() = if (isZh) "重试" else "Retry"
        val switching: String get() = if (isZh) "正在切换…" else "Switching…"
        val dismiss: String get() = if (isZh) "关闭这条提示" else "Dismiss this hint"
        val switchFailed: String
            get() = if (isZh) "暂时切换不了这个会话，请重试。" else "Couldn't switch to this conversation. Try again."
        val openFailed: String
            get() = if (isZh) "暂时无法打开电脑上的这个会话，请稍后重试。"
                else "That computer conversation is unavailable. Please try again later."
    }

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
        val activityRetry: String get() = retry
        val stopAllAction: String get() = stopAllConfirm
        val stopAllConfirmMessage: String get() = stopAllConfirmBody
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

    object Membership {
        val history get() = if (isZh()) "会员到账记录" else "Membership receipts"
        val noHistory get() = if (isZh()) "暂无到账记录" else "No receipts yet"
        val retry get() = if (isZh()) "记录暂时无法加载，点击重试" else "Couldn't load receipts. Tap to retry"
        /**
         * date is inserted verbatim, with no formatting or localisation applied here.
         */
        fun validUntil(date: String) = if (isZh()) "有效期至 $date" else "Access until $date"
        fun original(plan: String, date: String) = if (isZh()) "赠送结束后恢复 $plan，原权益保留至 $date。" else "After the gift, $plan resumes until $date."
        val computerUnreachable get() = if(isZh()) "暂时连不上电脑，请稍后重新分享" else "Can't reach your computer right now. Please share again"
        val done get() = if(isZh()) "知道了" else "Got it"
        val close get() = if(isZh()) "关闭" else "Close"

        /**
         * kind must match exactly, including case. Any unlisted kind, an empty string included,
         * falls through to the generic "activated" title, so a new kind never throws.
         * "gift_extension" and "cycle" ignore plan.
         */
        fun title(kind: String, plan: String) = when (kind) {
            "gift_extension" -> if (isZh()) "赠送时长已到账" else "Gift extension received"
            "renewal" -> if (isZh()) "$plan 已续费" else "$plan renewed"
            "reactivation" -> if (isZh()) "$plan 已重新开通" else "$plan reactivated"
            "upgrade" -> if (isZh()) "已升级至 $plan" else "Upgraded to $plan"
            "cycle" -> if (isZh()) "付费周期已更新" else "Billing cycle updated"
            "gift" -> if (isZh()) "获赠 $plan" else "You've received $plan"
            else -> if (isZh()) "$plan 已开通" else "$plan activated"
        }
        val membershipHistory get() = history
        val tryAgain get() = retry
        val paid get() = done
    }

    object Media {
        val imageFailedRetry get() = if (isZh()) "图片加载失败，点按重试" else "Image failed to load. Tap to retry"
        val imageNotReadyRetry get() = if (isZh()) "图片暂未就绪 · 点按重试" else "Image not ready · tap to retry"
        val imageLoading get() = if (isZh()) "正在加载图片…" else "Loading image…"
        val imageExpired get() = if (isZh()) "图片已过期" else "Image expired"
        val audioFailedRetry get() = if (isZh()) "音频加载失败，点按重试" else "Audio failed to load. Tap to retry"
        val linkFailedRetry get() = if (isZh()) "链接打开失败，点按重试" else "Couldn't open link. Tap to retry"
        val retry get() = if (isZh()) "重试" else "Retry"
        val cancel get() = if (isZh()) "取消" else "Cancel"
    }

    object MobilePrivacy {
        val title get() = if (isZh()) "电脑防窥" else "Computer privacy"
        val signedOut get() = if (isZh()) "登录后查看电脑防窥状态" else "Sign in to view computer privacy"
        val loading get() = if (isZh()) "正在读取电脑状态…" else "Reading computer status…"
        val unknown get() = if (isZh()) "当前状态待确认" else "Current status unconfirmed"
        val empty get() = if (isZh()) "还没有连接电脑" else "No computers connected"
        val inactive get() = if (isZh()) "屏幕未遮挡" else "Screen is visible"
        val active get() = if (isZh()) "正在遮挡屏幕" else "Screen is covered"
        val sending get() = if (isZh()) "正在取消遮挡…" else "Removing screen cover…"
        val waiting get() = if (isZh()) "取消结果待确认" else "Removal is unconfirmed"
        val failed get() = if (isZh()) "取消请求未成功" else "Removal request was rejected"
        val offline get() = if (isZh()) "暂时无法联系电脑，无法取消" else "Cannot reach the computer to remove the cover"
        val unsupported get() = if (isZh()) "暂不支持手机取消" else "Removal from phone is unavailable"
        val released get() = if (isZh()) "已取消遮挡" else "Screen cover removed"
        val cancelCover get() = if (isZh()) "取消遮挡" else "Remove cover"
        val retry get() = if (isZh()) "重新取消" else "Retry removal"
        val refresh get() = if (isZh()) "刷新状态" else "Refresh status"
        val close get() = if (isZh()) "关闭" else "Close"
        val unavailable get() = if (isZh()) "无法访问这台电脑" else "This computer is no longer accessible"
        val login get() = if (isZh()) "登录" else "Sign in"
        val help get() = if (isZh()) "查看连接方式" else "Connection help"
        val coverHint get() = if (isZh()) "防窥中 · Agent 照常工作" else "Privacy screen on · Agents keep working"
        val explanation get() = if (isZh()) "取消后，电脑前的人将能看见屏幕。此操作不会停止 Agent 的任务。" else "Removing the cover makes the screen visible to people at the computer. This does not stop Agent tasks."
        val enableOnComputer get() = if (isZh()) "需要遮挡时，请在电脑上开启" else "To cover the screen, enable privacy mode on the computer."
        val releaseHelp get() = if (isZh()) "请在电脑上使用防窥模式的解除入口。" else "Use the privacy-mode exit on the computer."
        val knownActive get() = if (isZh()) "上次确认：屏幕被遮挡" else "Last confirmed: screen covered"
        val knownInactive get() = if (isZh()) "上次确认：屏幕未遮挡" else "Last confirmed: screen visible"
        val noneActive get() = if (isZh()) "目前没有电脑遮挡屏幕" else "No computers have a screen cover"
        val partial get() = if (isZh()) "部分电脑状态待确认" else "Some computer states are unconfirmed"

        /**
         * count is inserted as-is. Zero and negative values get no special wording here.
         */
        fun count(count: Int) = if (isZh()) "$count 台电脑正在遮挡" else "$count computers have a screen cover"

        val inlineUnknown get() = if (isZh()) "防窥状态待确认" else "Privacy status unconfirmed"
        val inlineInactive get() = if (isZh()) "防窥未开启" else "Privacy off"
        val inlineActive get() = if (isZh()) "防窥中" else "Privacy on"
        /**
         * This combines the unknown status with the offline reason, unlike inlineUnknown, which
         * gives no reason.
         */
        val inlineOffline get() = if (isZh()) "防窥状态未知 · 电脑离线" else "Privacy unknown · Offline"
        val viewStatus get() = if (isZh()) "查看" else "View"
        val checkNow get() = if (isZh()) "立即检查" else "Check now"
        val refreshFailedTitle get() = if (isZh()) "刷新失败" else "Couldn't refresh"
        val refreshFailed get() = if (isZh()) "暂时无法读取电脑防窥状态，请稍后重试。" else "Couldn't read the computer privacy status. Try again later."
        val closeMessage get() = close
        val closePanel get() = close
        val computerHeading get() = if (isZh()) "电脑" else "Computers"
        val deviceUnavailable get() = unavailable
        val signIn get() = login
    }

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

  // Localized labels, titles, messages and status strings for the file transfer screens.
  object RemoteFiles {
    /**
     * Every label is a getter, so localize runs on each read rather than once at first access.
     */
    val entry get() = localize("Files", "传文件")
    val title get() = localize("File transfer", "文件传输")
    val browseTab get() = localize("Computer files", "电脑文件")
    val transfersTab get() = localize("Transfers", "传输列表")
    val thisComputer get() = localize("This Computer", "此电脑")
    /**
     * A null or unrecognized kind shows the fallback, which is returned untranslated.
     */
    fun rootName(kind: String?, fallback: String): String = when (kind) {
      "desktop" -> localize("Desktop", "桌面")
      "downloads" -> localize("Downloads", "下载")
      "documents" -> localize("Documents", "文稿")
      "music" -> localize("Music", "音乐")
      "pictures" -> localize("Pictures", "图片")
      "movies" -> localize("Movies", "影片")
      else -> fallback
    }
    val back get() = localize("Back", "后退")
    val up get() = localize("Up", "上一级")
    val newFolder get() = localize("New folder", "新建文件夹")
    val untitledFolder get() = localize("untitled folder", "未命名文件夹")
    val select get() = localize("Select", "选择")
    val emptyFolder get() = localize("This folder is empty", "此文件夹为空")
    val loading get() = localize("Loading…", "正在读取…")
    val cannotOperateHere get() = localize("This action isn't available here", "无法在当前目录下进行此操作")
    val cannotOpenFolder get() = localize("Couldn't open this folder", "无法打开该文件夹")
    val rename get() = localize("Rename", "重命名")
    val delete get() = localize("Delete", "删除")
    fun deleteTitle(name: String) =
      localize("Delete “$name”?", "删除“$name”？")
    val deleteMessage
      get() = localize(
        "Deleted files can't be recovered.",
        "删除该文件将无法恢复。",
      )
    val deleteFailed get() = localize("Couldn't delete the file", "删除文件失败")
    val renameFailed get() = localize("Couldn't rename", "重命名失败")
    val createFolderFailed get() = localize("Couldn't create the folder", "创建文件夹失败")
    val permissionTitle
      get() = localize(
        "Can't access this location",
        "无法访问此文件路径",
      )
    val permissionDenied
      get() = localize(
        "The computer doesn't allow access. Allow it on the computer and try again. Turning on Full Disk Access in System Settings › Privacy & Security on the computer avoids asking each time.",
        "被控端无访问权限，可前往被控端授权后再试。建议在被控端系统“设置”-“隐私与安全性”，开启“完全磁盘访问权限”，开启后无需手动授权。",
      )
    val permissionPending
      get() = localize(
        "The computer doesn't allow access. On the computer, open System Settings › Privacy & Security › Files and Folders, allow this location, then try again.",
        "被控端无访问权限，可前往被控端系统“设置”-“隐私与安全性”-“文件与文件夹”，开启对应路径访问权限后再试。",
      )
    val enterDesktop get() = localize("Go to desktop", "进入桌面")
    val ok get() = localize("OK", "确定")
    val sendToComputer get() = localize("Send to computer", "发送到电脑")
    val pickFiles get() = localize("Choose files", "选择文件")
    val pickMedia get() = localize("Choose photos or videos", "选择照片或视频")
    val pickFolder get() = localize("Choose a folder", "选择文件夹")
    /**
     * A count of zero or less shows the bare label without a number.
     */
    fun fetch(count: Int) =
      if (count > 0) localize("Get ($count)", "取回 ($count)") else localize("Get", "取回")
    fun conflictTitle(name: String) =
      localize("“$name” already exists", "“$name” 文件已存在")
    val overwrite get() = localize("Replace", "覆盖")
    val keepBoth get() = localize("Keep both", "保留两者")
    val skip get() = localize("Skip", "跳过")
    val applyToAll get() = localize("Apply to all files", "应用到全部文件")
    val unsupportedHost
      get() = localize(
        "This computer can't transfer files yet",
        "这台电脑暂不支持传文件",
      )
    val channelOpening
      get() = localize(
        "Opening the file channel…",
        "正在建立文件通道…",
      )
    val notConnected get() = localize("Files are available once connected", "连接恢复后可传文件")
    val channelInterrupted
      get() = localize(
        "File transfer was interrupted. Go back to the remote screen and reopen Files after it reconnects",
        "文件传输中断，请返回远控画面，重新连接后再打开传文件",
      )
    val featuresUnavailable
      get() = localize(
        "Couldn't read this computer's file transfer support",
        "无法读取这台电脑的文件传输能力",
      )
    val returnToScreen get() = localize("Back", "返回")
    fun transferredCount(count: Int) =
      localize("$count files transferred", "已传输 $count 个文件")
    val noTransfers get() = localize("No transfers yet", "暂无传输任务")
    val stateWaiting get() = localize("Waiting", "等待中")
    val stateScanning get() = localize("Getting file info", "正在获取文件信息")
    /**
     * Locale.US keeps the decimal point a dot whatever the device locale, so speed always reads
     * like "2.4MB/s". Percent must already be scaled to 0–100; "%.0f" rounds, so 42.7 shows as
     * "43%" and 99.6 shows as "100%" while the transfer is still running.
     */
    fun stateTransferring(megabytesPerSecond: Double, percent: Double, remaining: String): String {
      return if (isZh()) {
        String.format(Locale.US, "%.1fMB/s - %.0f%% (剩余%s)", megabytesPerSecond, percent, remaining)
      } else {
        String.format(Locale.US, "%.1fMB/s - %.0f%% (%s left)", megabytesPerSecond, percent, remaining)
      }
    }
    /**
     * Same rounding and scaling as the transferring state: 99.6 shows as "Paused - 100%".
     */
    fun statePaused(percent: Double): String {
      return if (isZh()) {
        String.format(Locale.US, "已暂停 - %.0f%%", percent)
      } else {
        String.format(Locale.US, "Paused - %.0f%%", percent)
      }
    }
    val stateSent get() = localize("✓ Sent", "✓ 已发送")
    val stateReceived get() = localize("✓ Received", "✓ 已接收")
    val stateCancelled get() = localize("Cancelled", "已取消")
    /**
     * Exactly one name shows that name. Any other size, including an empty list, shows the count,
     * so an empty list reads "0 files…". names[0] is read only when the size is 1.
     */
    fun notOverwritten(names: List<String>) =
      if (names.size == 1) {
        localize(
          "Couldn't replace; saved as “${names[0]}”",
          "无法覆盖，已存为“${names[0]}”",
        )
      } else {
        localize(
          "${names.size} files couldn't be replaced and were saved under new names",
          "${names.size} 个文件无法覆盖，已另存为新名称",
        )
      }
    /**
     * The reason is shown exactly as given after the marker, with no translation here.
     */
    fun stateFailed(reason: String) = "⚠ $reason"
    val pause get() = localize("Pause", "暂停")
    val resume get() = localize("Resume", "继续")
    val cancel get() = localize("Cancel", "取消")
    val retry get() = localize("Retry", "重试")
    val removeRecord get() = localize("Delete record", "删除记录")
    val share get() = localize("Share", "分享")
    val open get() = localize("Open", "打开")
    val startAll get() = localize("Start all", "全部开始")
    val pauseAll get() = localize("Pause all", "全部暂停")
    val cancelAll get() = localize("Cancel all", "全部取消")
    val clearFinished get() = localize("Clear finished", "清除完结任务")
    val confirmStopTitle
      get() = localize(
        "Stop the current file transfer?",
        "确定终止当前文件传输吗？",
      )
    val confirmStop get() = localize("Stop", "确定终止")
    val confirmClearTitle
      get() = localize(
        "Clear all finished tasks?",
        "确认清除全部已完结任务？",
      )
    val recordRemoved
      get() = localize("Transfer record deleted", "已经删除传输记录")
    val lowVersionTitle
      get() = localize(
        "Linkdesk on the computer is out of date",
        "被控端版本较低",
      )
    val lowVersionMessage
      get() = localize(
        "Update Linkdesk on the computer to pause transfers and move files more easily",
        "升级被控端后，可支持暂停传输任务，传输文件更便捷",
      )
    /**
     * Maps a failure reason code to a message. Codes not listed here, including an empty one, fall
     * back to a generic message worded by direction. Both permission codes share one short title;
     * the longer explanations are the separate permissionDenied and permissionPending strings.
     */
    fun failure(reason: String, upload: Boolean) = when (reason) {
      "too_large" -> localize("File exceeds the 2 GB limit", "文件超过 2 GB 上限")
      "permission_denied", "permission_pending" -> permissionTitle
      "disk_full" -> localize(
        "Not enough disk space. Free some up and retry",
        "磁盘空间不足，请清理后重试",
      )
      "not_found" -> localize("File not found", "文件不存在")
      "hash_mismatch" -> localize(
        "Transfer failed. Start it again",
        "文件传输失败，请重新发起传输",
      )
      "unsupported" -> lowVersionTitle
      "not_resumable" -> localize(
        "The file changed and can't resume",
        "文件信息变更，无法断点续传",
      )
      else -> if (upload)
        localize(
          "Couldn't send the file. Retry",
          "文件发送失败，请重试",
        )
      else
        localize(
          "Couldn't receive the file. Retry",
          "文件接收失败，请重试",
        )
    }
  }

    // Recurring verbs shared across screens.
    object Common {
        // Responses.save reuses this value, so changing it also changes that button.
        val save: String get() = if (isZh) "保存" else "Save"
        val later: String get() = if (isZh) "以后" else "Later"
        val dismiss: String get() = if (isZh) "不再提示" else "Don't show again"
        val cancel: String get() = if (isZh) "取消" else "Cancel"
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
        val recent: String get() = recentSessions
    }

    /**
     * Every entry passes the English text first and the Chinese second. Members declared with
     * get() are rebuilt on each read, not stored once.
     */
    object ToolActivity {
        fun title(count: Int) = s("Execution · $count tools", "执行过程 · $count 项")
        fun running(count: Int) = s("$count running", "$count 项执行中")
        fun failed(count: Int) = s("$count failed", "$count 项失败")
        fun unconfirmed(count: Int) = s("$count unconfirmed", "$count 项结果未确认")
        val failureNotice get() = s("Some tools failed. Expand execution to view details.", "部分工具执行失败。展开执行过程查看详情。")
        val unconfirmedNotice get() = s("Some tool results are unconfirmed. Expand execution to view details.", "部分工具结果尚未确认。展开执行过程查看详情。")
        val parameters get() = s("Parameters", "参数")
        val result get() = s("Result", "结果")
        val errorDetails get() = s("Error details", "错误详情")
        val noDetails get() = s("No parameters or result details yet.", "暂无参数或结果详情。")
        val emptyCompletion get() = s("Tool completed without a text result.", "工具已完成，未返回文本结果。")
        val expanded get() = s("Expanded", "已展开")
        val collapsed get() = s("Collapsed", "已收起")
        val previousPart get() = s("Previous part", "上一段")
        val nextPart get() = s("Next part", "下一段")
        fun part(index: Int, total: Int) = s("Part $index of $total", "第 $index / $total 段")
        val copyFull get() = s("Copy full text", "复制全文")
    }

    // ── File Storage ──
    object Storage {
        val title get() = s("Storage", "存储")
        val localCache get() = s("Local Cache", "本地缓存")
        val cloudStorage get() = s("Cloud Storage", "云端存储")
        val cloudUnavailable get() = s("Cloud storage temporarily unavailable", "云端存储暂时不可用")
        val loading get() = s("Loading…", "加载中…")
        val unavailable get() = s("Unavailable", "暂不可用")

        val localFiles get() = s("LOCAL CACHE", "本地缓存文件")
        /**
         * The "3 days" figure is literal text here and in cloudDesc, in both languages. A change
         * to it must edit all four strings.
         */
        val localDesc get() = s("On this device — auto-cleaned after 3 days or when too large", "存在本机，超过 3 天或总量过大时自动清理")
        val noLocalFiles get() = s("No cached files", "暂无本地缓存")
        val clearLocal get() = s("Clear Local Cache", "清理本地缓存")
        val clearLocalConfirmTitle get() = s("Clear local cache?", "清理本地缓存？")
        val clearLocalConfirmMsg get() = s("Removes all files cached on this device. They can be re-downloaded when needed.", "删除本机缓存的所有文件，需要时可重新下载。")

        val cloudFiles get() = s("CLOUD FILES", "云端文件")
        val cloudDesc get() = s("Files uploaded to the cloud — auto-deleted after 3 days (not kept long-term)", "上传到云端的图片/文件，3 天后自动删除（不长期留存）")
        val noCloudFiles get() = s("No cloud files", "暂无云端文件")
        val clearCloud get() = s("Clear All Cloud Files", "清空云端文件")
        val clearCloudConfirmTitle get() = s("Clear all cloud files?", "清空所有云端文件？")
        val clearCloudConfirmMsg get() = s("Permanently deletes all your uploaded cloud files. This cannot be undone.", "将永久删除你上传到云端的全部文件，此操作无法恢复。")

        val delete get() = s("Delete", "删除")
        val clear get() = s("Clear", "清除")
        val cancel get() = s("Cancel", "取消")

        val close get() = s("Close", "关闭")
        val previewFailed get() = s("Can't preview this file", "无法预览此文件")
        val openInBrowser get() = s("Open in Browser", "在浏览器中打开")

        val expiringSoon get() = s("Expiring soon", "即将删除")
        /**
         * The braces around n are required: "$nh" would be read as a variable named nh, not n
         * followed by "h".
         */
        fun hoursLeft(n: Long) = s("${n}h left", "$n 小时后删除")
        fun daysLeft(n: Long) = s("${n}d left", "$n 天后删除")

        /**
         * Known engine types map to fixed names that are not passed through s, so they read the
         * same in both languages. Any other value, including an empty string, gets the localized
         * "Other".
         */
        fun engineLabel(type: String): String = when (type) {
            "fastclaw" -> "Quanemex AI"
            "hermes" -> "MyHermes"
            "relay" -> "MyOpenClaw"
            "claude_code" -> "Claude Code"
            "codex" -> "Codex"
            else -> s("Other", "其他")
        }
    }

    // ─── Two-step verification ───────────────────────────────────────────
    object TwoFactor {
        /**
         * A getter rather than a stored value, so isZh() is asked again on every read. Each string
         * below follows the current language at the moment it is read. Storing the result once
         * would freeze the language at whatever it was on first access.
         */
        private val zh get() = isZh()

        val title: String get() = if (zh) "两步验证" else "Two-step verification"
        val statusOff: String get() = if (zh) "未开启" else "Off"

        /**
         * A null or empty name gives the bare status, "On" or "已开启". Otherwise the name follows a
         * middle dot, e.g. "Phone" gives "On · Phone".
         */
        fun statusOn(name: String?): String = when {
            name.isNullOrEmpty() -> if (zh) "已开启" else "On"
            else -> if (zh) "已开启 · $name" else "On · $name"
        }
        val statusFailed: String get() = if (zh) "暂时无法读取两步验证状态。" else "Couldn't read two-step verification right now."
        val unsupported: String get() = if (zh) "Quanemex 服务还不支持两步验证。" else "The Quanemex service doesn't support two-step verification yet."

        val turnOn: String get() = if (zh) "开启" else "Turn on"
        val cancel: String get() = if (zh) "取消" else "Cancel"
        val continueAction: String get() = if (zh) "继续" else "Continue"
        val next: String get() = if (zh) "下一步" else "Next"
        /**
         * Both previous and back read "Back" in English, but the Chinese differs ("上一步" and "返回").
         * Keep them as two separate members.
         */
        val previous: String get() = if (zh) "上一步" else "Back"
        val done: String get() = if (zh) "完成" else "Done"
        val retry: String get() = if (zh) "重试" else "Retry"
        val later: String get() = if (zh) "稍后" else "Later"
        val back: String get() = if (zh) "返回" else "Back"

        val introTitle: String get() = if (zh) "开启两步验证" else "Turn on two-step verification"
        val introBody: String get() = if (zh)
            "开启后，登录新设备和打开电脑互通时，需要验证器 App 里的 6 位数字。"
        else
            "Once on, signing in on a new device and turning on Computer Link need the 6-digit code from your authenticator app."
        val introApps: String get() = if (zh)
            "可以用 Google Authenticator、1Password 等验证器 App。"
        else
            "You can use Google Authenticator, 1Password or another authenticator app."
        /**
         * The parameter shadows the zh property, so the body uses the argument. Callers can ask
         * for a given language whatever the current setting is. Without an argument it falls back
         * to the current one.
         */
        fun otherDevicesNotice(zh: Boolean = this.zh): String = if (zh)
            "开启后，你其它已登录的设备需要重新登录并输入验证码"
        else
            "After you turn this on, your other signed-in devices will need to sign in again and enter a code."
        val reenrollNotice: String get() = if (zh)
            "两步验证已经重置。在重新设置之前，所有电脑的电脑互通保持关闭。"
        else
            "Two-step verification was reset. Computer Link stays off on every computer until you set it up again."

        val addTitle: String get() = if (zh) "添加到验证器" else "Add to authenticator"
        val addBody: String get() = if (zh)
            "这台手机上装了验证器 App，就直接添加；在另一台设备上，可以扫下面的二维码。"
        else
            "If this phone has an authenticator app, add it directly. On another device, scan the QR code below."
        val noAuthenticator: String get() = if (zh) "没有找到验证器 App。复制密钥后在验证器里手动添加。" else "No authenticator app found. Copy the key and add it manually in your authenticator."
        val copyKey: String get() = if (zh) "复制" else "Copy"
        val copied: String get() = if (zh) "已复制" else "Copied"
        val qrFailed: String get() = if (zh) "没能生成二维码。检查网络后重试。" else "Couldn't create the QR code. Check your connection and try again."

        /**
         * This string and several others (introBody, stepUpTitle, signInTitle, invalidCode) all
         * say the code has 6 digits. Change them together.
         */
        val codeTitle: String get() = if (zh) "输入 6 位数字" else "Enter the 6-digit code"
        val codeBody: String get() = if (zh) "回到验证器，找到「Quanemex」那一行。" else "Go back to your authenticator and find the “Quanemex” entry."
        val autoSubmitHint: String get() = if (zh) "输满 6 位会自动验证" else "Verifies automatically after 6 digits"
        val verifying: String get() = if (zh) "验证中…" else "Verifying…"
        val invalidCode: String get() = if (zh) "验证码不对或已过期。看验证器里最新的 6 位数。" else "That code is wrong or expired. Use the latest 6 digits in your authenticator."
        /**
         * The seconds are inserted as given, e.g. 30 gives "Try again in 30 seconds."
         */
        fun rateLimited(seconds: Int): String = if (zh) "尝试太多次，请 $seconds 秒后再试。" else "Too many attempts. Try again in $seconds seconds."
        val network: String get() = if (zh) "没连上服务器。检查网络后重试。" else "Couldn't reach the server. Check your connection and try again."
        val sessionExpired: String get() = if (zh) "登录已失效，请重新登录。" else "Your sign-in expired. Please sign in again."
        val server: String get() = if (zh) "服务暂时不可用，请稍后重试。" else "The service is unavailable. Try again later."

        val codesTitle: String get() = if (zh) "保存恢复码" else "Save your recovery codes"
        val codesBody: String get() = if (zh)
            "手机丢了的时候，用其中一个恢复码登录。每个只能用一次；这些码只显示这一次。"
        else
            "If you lose your phone, sign in with one of these. Each works once, and they're shown only this time."
        /**
         * Same text as copyKey in both languages, but each screen reads its own member, so either
         * can change alone.
         */
        val copy: String get() = if (zh) "复制" else "Copy"
        val share: String get() = if (zh) "分享…" else "Share…"
        val savedCheck: String get() = if (zh) "我已经把恢复码存在安全的地方" else "I've saved the recovery codes somewhere safe"
        val codesUnavailable: String get() = if (zh) "两步验证已开启，但恢复码没取到。" else "Two-step verification is on, but the recovery codes didn't arrive."
        val unsavedTitle: String get() = if (zh) "还没保存恢复码" else "Recovery codes not saved"
        val unsavedBody: String get() = if (zh)
            "还没保存恢复码。现在不保存，以后要用验证码才能重新生成。"
        else
            "You haven't saved the recovery codes. If you skip now, you'll need a code to generate new ones later."
        val goBackToSave: String get() = if (zh) "回去保存" else "Go back and save"
        val skipForNow: String get() = if (zh) "以后再说" else "Not now"

        val regenerate: String get() = if (zh) "生成新的恢复码" else "Generate new recovery codes"
        val disable: String get() = if (zh) "关闭两步验证" else "Turn off two-step verification"
        val regenerateRow: String get() = if (zh) "重新生成恢复码" else "New recovery codes"
        /**
         * The Chinese matches disable, while the English is shorter for a row label.
         */
        val disableRow: String get() = if (zh) "关闭两步验证" else "Turn off"
        val stepUpTitle: String get() = if (zh) "输入验证器里的 6 位数字" else "Enter the 6 digits from your authenticator"
        val regenerateBody: String get() = if (zh)
            "生成新的一批后，旧的恢复码全部作废。"
        else
            "Generating a new set makes all old recovery codes stop working."
        val disableBody: String get() = if (zh)
            "关闭两步验证会同时关掉所有电脑的电脑互通。"
        else
            "Turning off two-step verification also turns Computer Link off on every computer."
        /**
         * The count is inserted as given, and "computer(s)" covers both one and many. For example,
         * 3 gives "Computer Link was turned off on 3 computer(s)."
         */
        fun disabledResult(computers: Int): String = if (zh)
            "两步验证已关闭。$computers 台电脑的电脑互通已关闭。"
        else
            "Two-step verification is off. Computer Link was turned off on $computers computer(s)."
        val stepUpRefused: String get() = if (zh) "需要先在验证器里输入验证码。" else "Enter a code from your authenticator first."
        val notEnrolled: String get() = if (zh) "这个账号还没有开启两步验证。" else "This account doesn't have two-step verification on."

        /**
         * Same text as stepUpTitle. They are kept apart so the sign-in and step-up screens can be
         * worded differently later.
         */
        val signInTitle: String get() = if (zh) "输入验证器里的 6 位数字" else "Enter the 6 digits from your authenticator"
        val signInBody: String get() = if (zh) "这是新设备。你的账号开了两步验证。" else "This is a new device. Your account has two-step verification on."
        val useRecoveryCode: String get() = if (zh) "用恢复码" else "Use a recovery code"
        val lostPhone: String get() = if (zh) "手机丢了？" else "Lost your phone?"
        val switchAccount: String get() = if (zh) "换个账号" else "Use another account"

        val recoveryTitle: String get() = if (zh) "用恢复码登录" else "Sign in with a recovery code"
        val recoveryWarning: String get() = if (zh)
            "用恢复码会关闭两步验证，并关掉所有电脑的电脑互通。登录后请马上重新设置。"
        else
            "Using a recovery code turns off two-step verification and Computer Link on every computer. Set it up again right after signing in."
        val recoverySignIn: String get() = if (zh) "登录" else "Sign in"
        val recoveryInvalid: String get() = if (zh) "这个恢复码不对或已经用过。" else "That recovery code is wrong or already used."
        val recoveryUnavailable: String get() = if (zh)
            "现在无法使用恢复码，这个码没有被用掉。请稍后重试。"
        else
            "Recovery codes can't be used right now. This code was not used up. Try again later."
        val recoveryUnsupported: String get() = if (zh) "Quanemex 服务还不支持恢复码。" else "The Quanemex service doesn't support recovery codes yet."

        val lostTitle: String get() = if (zh) "手机丢了？" else "Lost your phone?"
        val lostWithCodes: String get() = if (zh) "有恢复码：返回，选「用恢复码」。" else "Have a recovery code: go back and choose “Use a recovery code”."
        /**
         * The 72-hour wait and the daily reminder appear in both languages. Keep the two texts in
         * step.
         */
        val lostWithoutCodes: String get() = if (zh)
            "没有恢复码：用账号邮箱给支持发邮件。我们人工核实后，等 72 小时再重置。等待期间每天会给账号邮箱发一封提醒；如果不是你，回复这封邮件就能取消。"
        else
            "No recovery code: email support from your account email. After we check it by hand, the reset happens 72 hours later. During the wait we email your account every day; if it wasn't you, reply to that email to cancel."
        val contactSupport: String get() = if (zh) "联系支持" else "Contact support"
        val supportSubject: String get() = if (zh) "Quanemex 两步验证重置" else "Quanemex two-step verification reset"
    }

    // Localized labels and messages for the work device picker, including Bridge status text.
    object WorkDevice {
        /**
         * Each label is a getter, so isZh() is checked on every read and a language change shows
         * up without recreating this object.
         */
        val choose: String get() = if (isZh()) "选择工作设备" else "Choose work device"
        val chooseBridge: String get() = if (isZh()) "选择 Bridge" else "Choose Bridge"
        val required: String get() = if (isZh()) "先选择工作设备，再查看它的 Bridge 和会话" else "Choose a work device to see its Bridge and conversations"
        val loading: String get() = if (isZh()) "正在读取工作设备…" else "Loading work devices…"
        val unavailable: String get() = if (isZh()) "暂时无法读取工作设备" else "Work devices are temporarily unavailable"
        val signIn: String get() = if (isZh()) "请先登录账号" else "Sign in to choose a work device"
        val empty: String get() = if (isZh()) "还没有连接这类 Agent Bridge" else "No matching Agent Bridge is connected"
        val setup: String get() = if (isZh())
            "请先在 Mac 上登录并启动对应的 Bridge。"
        else
            "Sign in and start the matching Bridge on a Mac first."
        val back: String get() = if (isZh()) "返回工作设备" else "Back to work devices"

        fun noBridge(engine: String): String =
            if (isZh()) "这台设备没有连接 $engine Bridge" else "No $engine Bridge is connected on this device"

        /**
         * English adds "s" for every count except 1, so 0 gives "0 Bridges" and 2 gives "2
         * Bridges"; Chinese has no plural form.
         */
        fun count(count: Int): String =
            if (isZh()) "$count 个 Bridge" else "$count Bridge${if (count == 1) "" else "s"}"

        /**
         * Any state other than "online" or "reconnecting", including an empty or unknown value, is
         * shown as Offline.
         */
        fun presence(state: String): String = when (state) {
            "online" -> if (isZh()) "在线" else "Online"
            "reconnecting" -> if (isZh()) "正在重连" else "Reconnecting"
            else -> if (isZh()) "离线" else "Offline"
        }
    }

    // ── Shared actions named by several screens ──
    val confirm: String get() = s("Confirm", "确认")
    val done: String get() = s("Done", "完成")
    val copy: String get() = s("Copy", "复制")
    val refresh: String get() = s("Refresh", "刷新")
    val actionCancel: String get() = cancel
    val commonBack: String get() = s("Back", "返回")
    val commonRefresh: String get() = refresh
    val btnDismiss: String get() = s("Dismiss", "关闭")
    val searchPlaceholder: String get() = s("Search", "搜索")
    val openBrowser: String get() = s("Open browser", "打开浏览器")
    val backToLogin: String get() = s("Back to sign in", "返回登录")
    val nowSkip: String get() = s("Not now", "暂不更新")

    /** For a one-off text written at the call site: English first, Chinese second, like s. */
    fun t(en: String, zh: String): String = s(en, zh)

    // ── Agents and computers ──
    val agentConnectComputer: String get() = s("How to connect a computer", "如何连接电脑")
    val agentCheckingSetup: String get() = s("Check setup again", "重新检查设置")
    val message: String get() = s("Message", "发消息")
    val howToOpenChat: String get() = s("Got it", "知道了")
    val sendMacDownloadLink: String get() = s("Send the Mac download link", "发送 Mac 下载链接")
    val downloadMacApp: String get() = s("Download the Mac app", "下载 Mac App")
    val modeSelectRunner: String get() = s("Choose where your agent runs", "选择智能体在哪里运行")
    val notifTurnOnNotifications: String get() = s("Turn on notifications", "开启通知")
    val computerOpenBilling: String get() = s("Buy more tokens", "购买更多额度")
    val buyTokens: String get() = computerOpenBilling
    val toolStdout: String get() = s("Output", "输出")
    val toolStderr: String get() = s("Errors", "错误输出")
    val toolResult: String get() = s("Result", "结果")

    // ── Chat ──
    val chatSend: String get() = s("Send", "发送")
    val chatCopy: String get() = copy
    val chatAgentDeleteTitle: String get() = s("Delete this agent?", "删除这个智能体？")
    val chatAgentDeleteConfirm: String get() = s("Delete", "删除")

    // ── Claude Code ──
    val ccNoSessionsHint: String get() = s(
        "Sessions you start on your Mac appear here.",
        "在 Mac 上开始的会话会显示在这里。",
    )
    val ccCloudSkillsSkills: String get() = s("Skills", "技能")
    val ccCloudSkillsCommands: String get() = ccCommands
    val ccCloudCommandEmpty: String get() = s("No commands on your Mac", "Mac 上没有命令")
    val ccSkillNamePlaceholder: String get() = s("Skill name or description", "技能名称或描述")
    fun ccTaskSubject(subject: String): String = s("Task: $subject", "任务：$subject")

    // ── Codex ──
    val codexPermissionAllow: String get() = s("Allow", "允许")
    val codexPermissionAlwaysSession: String get() = s("Allow for this session", "本会话内始终允许")
    val codexPermissionDeny: String get() = s("Deny", "拒绝")
    val codexRefresh: String get() = refresh
    val codexSubagentRefresh: String get() = s("Refresh", "刷新")
    val codexCopyFilePath: String get() = s("Copy file path", "复制文件路径")
    val codexGoalEditTitle: String get() = s("Edit goal", "编辑目标")
    val codexGoalSaveInBackground: String get() = s("Save", "保存")
    val codexDiscardEditorChanges: String get() = s("Discard changes", "放弃修改")
    val codexTranscriptUndecryptable: String get() = s(
        "This history can't be decrypted on this phone. New messages will show as they arrive.",
        "这段记录无法在本机解密。新消息到达后会照常显示。",
    )
    val agentFilePreviewShare: String get() = s("Share", "分享")
    val agentFilePreviewRefreshHtmlTitle: String get() = s("Reload this page?", "重新加载此页面？")
    val agentFilePreviewRefreshHtmlMessage: String get() = s(
        "The file is read again from your computer and the page starts over.",
        "将从电脑重新读取文件，页面会从头开始。",
    )
    val agentFilePreviewRefreshHtmlConfirm: String get() = s("Reload", "重新加载")

    // ── Cursor and Grok ──
    val cursorDeny: String get() = s("Deny", "拒绝")
    val cursorApproveOnce: String get() = s("Approve once", "仅批准这一次")
    val cursorSubmitAnswers: String get() = s("Submit answers", "提交回答")
    val grokAttachment: String get() = s("Photo", "图片")
    val grokFile: String get() = s("File", "文件")
    val grokRootDirectory: String get() = s("Root folder", "根目录")
    val grokFolderSearchEmpty: String get() = s("No matching folders", "没有匹配的文件夹")
    val grokCloudFolderEmpty: String get() = s("This folder is empty", "此文件夹为空")

    // ── Remote control ──
    val remoteMacEmptyTitle: String get() = s("No computers yet", "还没有电脑")
    val remoteMacEmptySubtitle: String get() = s(
        "Install the app on your Mac and sign in to the same account to control it from here.",
        "在 Mac 上安装 App 并登录同一账号，即可在这里控制它。",
    )
    val remoteNoMacsYet: String get() = s("No Macs yet", "还没有 Mac")
    val remoteInstallOnMacHint: String get() = s(
        "Install the app on your Mac and sign in to this account",
        "在 Mac 上安装 App 并登录此账号",
    )
    val remoteCouldntRefresh: String get() = s("Couldn't refresh", "刷新失败")
    val remoteTryAgainShortly: String get() = s("Please try again shortly.", "请稍后再试。")
    val remoteRetry: String get() = retry
    val homeRetry: String get() = retry
    val remoteCheckingConnection: String get() = s("Checking connection…", "正在检查连接…")
    val remoteHostMenuOnline: String get() = s("Online", "在线")
    val remoteHostMenuOffline: String get() = s("Offline", "离线")
    val remoteHostMenuLandedPinnedOffline: String get() = s("Offline · pinned", "离线 · 已固定")
    val remoteStatusLandedPinnedOffline: String get() = s("Pinned", "已固定")
    fun remoteLastReport(time: String): String = s("Last power report $time", "最近电量报告 $time")
    val remoteNoPowerStatusYet: String get() = s("No power status yet", "暂无电量状态")
    val remotePrivacyRetry: String get() = s("Retry", "重试")
    val remotePrivacyRelease: String get() = s("Remove cover", "取消遮挡")
    val remoteName: String get() = s("Name", "名称")
    val remoteRename: String get() = s("Rename", "重命名")
    val remoteRemoveMac: String get() = s("Remove this computer", "移除这台电脑")

    // ── Settings, account and subscription ──
    val e2eRecoveryDescription: String get() = s(
        "Write this code down and keep it somewhere safe. It restores your encrypted history on a new phone.",
        "请抄下这串恢复码并妥善保管。换新手机时用它恢复加密记录。",
    )
    val e2eRecoveryBack: String get() = s("Back", "返回")
    val e2eSupportRevoke: String get() = s("Revoke", "撤销")
    val hwShutdownConfirm: String get() = s("Shut down", "关机")
    val renewAccess: String get() = s("Renew", "续订")
    val refreshSubscription: String get() = s("Refresh subscription", "刷新订阅状态")
    val voiceHistAudioFailed: String get() = localize(
        "Couldn't load this recording. Check your network and retry.",
        "无法加载这段录音，请检查网络后重试。",
    )

    // ── Ring ──
    val ringIntro: String get() = s(
        "Add your Ring to record voice notes and send them to your conversations.",
        "添加 Ring 后即可录制语音，并发送到你的对话。",
    )
    val ringActiveSlot: String get() = s("Active endpoint", "当前档位")
    val ringScan: String get() = s("Scan for Ring", "扫描 Ring")
    val ringStopScan: String get() = ringStopSearch
    val ringSearch: String get() = ringScan
    val ringAddGuide: String get() = s(
        "Open the Ring's pairing window and keep it near the phone, then pick it below.",
        "请打开 Ring 的配对窗口并靠近手机，然后在下方选择它。",
    )
    val ringNoRing: String get() = s("No Ring found yet", "暂未发现 Ring")
    val ringPickThis: String get() = s("Choose", "选择")
    val ringAddWarning: String get() = s(
        "Connect to this Ring in recovery mode? Check that the address matches your Ring.",
        "以恢复模式连接这枚 Ring？请核对地址是否与你的 Ring 一致。",
    )
    val ringCancel: String get() = cancel
    val ringDismiss: String get() = ringGotIt
    val ringPulseTest: String get() = s("Ring vibration test sent", "已发送戒指震动测试")
    val ringRecovery: String get() = s("Recover Ring", "恢复 Ring")
    val ringLinkFile: String get() = s("Import Ring link file", "导入 Ring 连接文件")
    val ringDiagnostics: String get() = s("Diagnostics", "诊断信息")
    val ringCopy: String get() = copy
    val ringRefresh: String get() = s("Refresh", "刷新")
    val ringUpdateRefresh: String get() = s("Check for updates", "检查更新")
    val ringSettings: String get() = s("Ring settings", "戒指设置")
    val ringSettingsHint: String get() = s(
        "Settings mode is open on the Ring. Change settings on the Ring, then close this.",
        "戒指已进入设置模式。请在戒指上完成设置后关闭此提示。",
    )
    val ringUseSelected: String get() = s("Use this Ring", "使用这枚戒指")
    val ringDiscardLocal: String get() = s("Remove from this phone", "从本机移除")
    val discardLocalRecord: String get() = s("Remove", "移除")
    val discardLocalRecordRetainedPairing: String get() = s(
        "Remove this Ring from this phone? The pairing on the Ring is kept.",
        "从本机移除这枚戒指？戒指上的配对会保留。",
    )
    val discardLocalMigrationRecord: String get() = s("Discard this device's transfer record", "丢弃本机的迁移记录")
    val ringRegisterOwner: String get() = s("Register as owner", "登记为所有者")
    val ringPressOwnerButton: String get() = s(
        "Tap the round button on the Ring to confirm you own it.",
        "请短按戒指上的圆键，确认你是它的所有者。",
    )
    val ringUnlockRecovery: String get() = s("Unlock recovery", "解锁恢复")
    val ringPrepareMigration: String get() = s("Prepare device replacement", "准备更换设备")
    val ringCancelMigration: String get() = ringMigrationCancel
    val ringCopyMigrationCode: String get() = ringMigrationCopy
    val ringMigrationCode: String get() = s("Transfer code", "迁移码")
    val ringMigrationConfirm: String get() = s("Connect", "连接")
    val ringMigrationClear: String get() = s("Clear", "清除")
    val ringSwitchToV1: String get() = ringMigrationPhone
    val ringMigrationTypeV2: String get() = ringMigrationMac
    val importExpand: String get() = s("Show offline recordings", "展开离线录音")
    val importCollapse: String get() = s("Hide offline recordings", "收起离线录音")
    val ringDetails: String get() = s("Details", "详情")
    val ringRecoverEncryptedAudio: String get() = ringRecoverDraft
    val ringAcknowledgeLoss: String get() = ringGotIt
    val ringDiscard: String get() = s("Discard", "丢弃")
    val ringDeleteSelect: String get() = s("Select to delete", "选择删除")
    val ringCopyRetry: String get() = ringCopyDraft
    val ringCancelDraft: String get() = s("Take back from composer", "从输入框撤回")
    val ringLostRetry: String get() = retry
}
