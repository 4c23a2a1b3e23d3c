package com.belmevo.app.util

// This file shows part of the L10n object, the part that holds the TwoFactor
// strings: titles, body text, status lines and error messages for two-step
// verification. The members used here that are declared elsewhere in the object:
//   fun isZh(): Boolean
object L10n {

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
}
