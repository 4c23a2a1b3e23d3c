/*
 * Calls resetForSignOut on a null user id only while a token or socket is still held, so a null
 * seen with neither held does nothing.
 */
package com.belmevo.app.websocket

import kotlinx.coroutines.flow.FlowCollector

internal class SignOutCollector(
    private val manager: UnifiedWSManager
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // userId 变为 null 且仍持有 token 或连接时，才视为退出登录
        if (value == null && (manager.supabaseToken != null || manager.webSocket != null)) {
            manager.resetForSignOut()
        }
    }
}
