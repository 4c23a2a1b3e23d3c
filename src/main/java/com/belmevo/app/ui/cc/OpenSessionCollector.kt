/*
 * Resolves the current key to a session, first from the in-memory list and then from a fetched
 * list, and writes it as the open session.
 */
package com.belmevo.app.ui.cc

import kotlinx.coroutines.flow.FlowCollector

/**
 * ViewModel 收集 currentKey 变化的 FlowCollector。按 key 找到对应 session 时写入 _openSession。
 */
internal class OpenSessionCollector(
    private val viewModel: CcConnectionViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        val key = value ?: return
        // Skips the draft key and a key that is already open, so no fetch happens for them.
        if (key == "new") return
        val current = viewModel._openSession.value
        if (current?.key == key) return
        // 先查内存缓存
        var session = viewModel._sessions.value.firstOrNull { it.key == key }
        if (session == null) {
            // 内存没有，直接拉列表查找
            session = runCatching {
                val result = viewModel.api.getCCSessions(context = viewModel.workContext())
                result.first.firstOrNull { it.key == key }
            }.getOrNull()
        }
        if (session != null) {
            // 拉取等待期间 currentKey 可能已经变化；只允许当前目标写入 openSession。
            val stillCurrent = viewModel.agentDisplayMode.currentKey("cc").value == key
            // Without this check, a slow fetch could overwrite a session opened later.
            if (stillCurrent) {
                viewModel._openSession.value = session
            }
        }
    }
}
