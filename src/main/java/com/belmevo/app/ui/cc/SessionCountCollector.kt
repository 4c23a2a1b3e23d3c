/*
 * Every positive count triggers a live reload; zero and negative counts do nothing.
 */
package com.belmevo.app.ui.cc

import kotlinx.coroutines.flow.FlowCollector

/**
 * ViewModel 收集计数变化的 FlowCollector：大于 0 时实时重载会话列表。
 */
internal class SessionCountCollector(
    private val viewModel: CcConnectionViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value > 0) viewModel.reloadSessionsLive()
    }
}
