/*
 * Suspends while collecting enterRequests and enters the CC page once per emitted request.
 */
package com.belmevo.app.ui.cc

/**
 * 收集 enterRequests。
 */
internal suspend fun collectEnterRequests(entryBus: CcEntryBus, viewModel: CcConnectionViewModel) {
    entryBus.enterRequests.collect(EnterRequestCollector(viewModel))
}
