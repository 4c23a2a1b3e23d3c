/*
 * Maps an issue code string to the message shown to the user, with each message written in Chinese
 * and paired through copy with its English wording; any code not listed falls through to a generic
 * message that asks the user to refresh and check before retrying.
 */
package com.belmevo.app.ui.kimi

/**
 * Holds no state, so message can be called from anywhere with the same result for the same code.
 */
internal object KimiIssueCopy {
    /**
     * Codes are matched exactly and case-sensitively. The two unsupported-transport and
     * unsupported-protocol codes share the same text. Several messages state that the input was
     * not sent, so the caller keeps what the user typed.
     */
    fun message(code: String): String = when (code) {
        "kimi_invalid_cwd" -> "电脑上的项目路径不可用，请检查后重试".copy(
            "The project path on your computer is unavailable. Check it and try again."
        )
        "kimi_transport_mismatch" -> "请更新 App 并重新打开此会话，本次输入尚未发送".copy(
            "Update the app and reopen this conversation. This input was not sent."
        )
        "antigravity_auth_required" ->
            "请在这台电脑运行 agy acp --login 登录 Google，然后重试".copy(
                "Run agy acp --login on this computer to sign in with Google, then try again."
            )
        "kimi_native_writer_capacity" ->
            "电脑仍有其他会话在运行，请完成后重试，本次输入尚未发送".copy(
                "Other conversations are still running on the computer. Finish them and try again. This input was not sent."
            )
        "kimi_invalid_request" -> "此操作无法执行，请刷新会话后重试".copy(
            "This operation could not run. Refresh the conversation and try again."
        )
        "kimi_native_transport_unsupported" ->
            "这台电脑上的 Kimi Code 与当前 Quanemex Bridge 不兼容。请更新电脑上的 Quanemex 后重试。".copy(
                "Kimi Code is incompatible with the current Quanemex Bridge. Update Quanemex on the computer and try again."
            )
        "kimi_native_protocol_unsupported" ->
            "这台电脑上的 Kimi Code 与当前 Quanemex Bridge 不兼容。请更新电脑上的 Quanemex 后重试。".copy(
                "Kimi Code is incompatible with the current Quanemex Bridge. Update Quanemex on the computer and try again."
            )
        "kimi_entitlement_required" -> "请在这台电脑检查 Kimi Code 的订阅或使用额度，然后重试".copy(
            "Check your Kimi Code subscription or usage allowance on this computer, then try again."
        )
        "kimi_native_work_retained" -> "电脑会话仍有未结束的工作，请先完成或停止任务".copy(
            "The computer session still has unfinished work. Complete or stop it first."
        )
        "kimi_session_busy" -> "该会话正在电脑上使用，请稍后重试或选择其他会话".copy(
            "This conversation is in use on the computer. Try again later or choose another conversation."
        )
        "kimi_auth_required" -> "请先在这台电脑的 Kimi Code 中登录，然后重试".copy(
            "Sign in to Kimi Code on this computer, then try again."
        )
        else -> "操作未完成，请刷新核实后重试".copy(
            "The operation did not complete. Refresh to verify before trying again."
        )
    }
}
