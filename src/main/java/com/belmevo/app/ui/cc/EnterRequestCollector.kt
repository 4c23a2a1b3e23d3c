package com.belmevo.app.ui.cc

import kotlinx.coroutines.flow.FlowCollector

/**
 * ViewModel 收集 enterRequests 的 FlowCollector：每次请求都进入 CC 页。
 */
internal class EnterRequestCollector(
    private val viewModel: CcConnectionViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Carries no payload; every emission, repeats included, calls enter().
        viewModel.enter()
    }
}
