/*
 * Fetches the ring preorder flag, then publishes and stores it.
 */
package com.belmevo.app.ui.settings

/**
 * 读取戒指预购状态；仅当账号未变时更新并缓存, 失败时忽略.
 */
internal suspend fun SettingsViewModel.loadRingPreorderStatus(id: String?) {
    val r = runCatching { api.ringPreorderStatus() }.getOrNull() ?: return
    // Compared after the call returns, so an account switch during the request drops the result.
    if (id != auth.currentUserId) return
    _ringPreordered.value = r
    if (id != null) lastKnown.saveRingPreordered(id, r)
}
