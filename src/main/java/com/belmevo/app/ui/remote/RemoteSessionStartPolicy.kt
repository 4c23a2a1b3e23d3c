package com.belmevo.app.ui.remote

object RemoteSessionStartPolicy {
    /**
     * 只有同时包含 HTTP 403 与 remote_scope_denied 的错误才需要旧版授权；普通 HTTP 错误不算。
     */
    fun legacyApprovalRequired(error: Throwable?): Boolean {
        // A null error or one without a message never requires legacy approval.
        val message = error?.message ?: return false
        return "HTTP 403" in message && "remote_scope_denied" in message
    }
}
