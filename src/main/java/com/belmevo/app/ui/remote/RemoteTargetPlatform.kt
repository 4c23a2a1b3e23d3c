/*
 * Maps a remote computer's reported platform name to an enum value and turns that platform, plus
 * an optional failure reason, into user-facing guidance in Chinese or English. `from` normalizes
 * the raw string first. `setupGuidance` and `inputUnavailable` then pick their text by platform,
 * and for `inputUnavailable` also by reason.
 */
package com.belmevo.app.ui.remote

enum class RemoteTargetPlatform {
    MacOS, Windows, Unknown;

    fun setupGuidance(chinese: Boolean): String = when (this) {
        MacOS -> if (chinese) "请在 Mac 上完成屏幕录制和辅助功能设置。" else "Complete Screen Recording and Accessibility setup on the Mac."
        Windows -> if (chinese) "请在这台 Windows 电脑上打开 Quanemex，检查远程访问是否已开启，并检查当前桌面和 Quanemex 的提示后重试。"
        else "Open Quanemex on this Windows PC and check that remote access is enabled. Check the desktop and any prompts in Quanemex, then retry."
        Unknown -> if (chinese) "请在这台电脑上打开 Quanemex，按电脑端提示完成远程访问设置后重试。"
        else "Open Quanemex on this computer and follow its remote access setup instructions, then retry."
    }

    /**
     * Branches are tried in order and the first match wins. "accessibility_revoked" matches only
     * for MacOS and "input_desktop_unavailable" only for Windows. On any other platform those
     * reasons fall through to the generic else text, as do a null reason and unknown reasons.
     */
    fun inputUnavailable(reason: String?, chinese: Boolean): String = when {
        reason == "accessibility_revoked" && this == MacOS -> if (chinese) "请在 Mac 上恢复 Quanemex 的辅助功能权限后继续控制。" else "Restore Quanemex’s Accessibility permission on the Mac to control it."
        reason == "input_desktop_unavailable" && this == Windows -> if (chinese) "当前桌面暂不可操作。请在这台 Windows 电脑上检查是否需要解锁或处理系统提示，再重试。" else "The current desktop can’t be controlled. Check this Windows PC for a lock screen or system prompt, then retry."
        reason == "capture_unavailable" -> if (chinese) "画面暂不可用，请在对方电脑检查当前桌面与 Quanemex 状态。" else "The picture is unavailable. Check the desktop and Quanemex on the other computer."
        reason in setOf("input_gate", "channel_closed", "peer_lost") -> if (chinese) "控制连接尚未就绪，请稍后重试。" else "The control connection is not ready. Try again shortly."
        reason == "injection_failed" -> if (chinese) "操作未能送达，请在对方电脑检查当前桌面后重试。" else "The input could not be delivered. Check the desktop on the other computer, then retry."
        else -> if (chinese) "暂时无法操作这台电脑。请在对方电脑检查 Quanemex 的远程访问状态。" else "Remote input is unavailable. Check Quanemex’s remote access status on the other computer."
    }

    companion object {
        /**
         * Trims and lowercases before matching, so " MacOS " gives MacOS. Null, blank or any other
         * value gives Unknown.
         */
        fun from(value: String?) = when (value?.trim()?.lowercase()) {
            "macos" -> MacOS
            "windows" -> Windows
            else -> Unknown
        }
    }
}
