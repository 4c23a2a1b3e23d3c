package com.belmevo.app.ui.cursor

/**
 * 请求加载一页更多历史消息。
 */
internal fun historyLoader(viewModel: CursorConnectionViewModel): suspend () -> Boolean = {
    viewModel.loadHistoryPage()
}
