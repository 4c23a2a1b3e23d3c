/*
 * Each activeEngine value becomes an active flag that is true only for "claudecode", and list
 * syncing starts or stops when that flag flips.
 */
package com.belmevo.app.ui.cc

import kotlinx.coroutines.flow.FlowCollector

/**
 * ViewModel 收集 activeEngine 变化的 FlowCollector。
 * active 由 ViewModel 内存持有，供 account+work 变化等异步回调读取当前页面状态。
 */
internal class ActiveEngineCollector(
    private val viewModel: CcConnectionViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        val nowActive = value == "claudecode"
        // Repeated values return early, so begin and end stay paired and each activation refreshes
        // only once.
        if (viewModel._active.value == nowActive) return
        viewModel._active.value = nowActive
        if (nowActive) {
            viewModel.listSync.begin()
            viewModel.refreshSessions(selectDefaultIfNone = true)
        } else {
            viewModel.listSync.end()
        }
    }
}
