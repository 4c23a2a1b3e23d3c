/*
 * Loads the window that contains source, then publishes a locate request for the user block.
 */
package com.belmevo.app.ui.cc

import androidx.compose.runtime.MutableState

/**
 * 让 [viewModel] 加载包含 [source] 的窗口，然后请求定位到 [user] 块
 * （写入定位目标并递增定位序号）。
 */
internal suspend fun ccSessionBodyContentLocate(
    viewModel: CCSessionViewModel,
    source: Int,
    user: CCBlock,
    locateTarget: MutableState<String?>,
    locateNonce: MutableState<Int>,
) {
    viewModel.locateWindow(source)
    locateTarget.value = user.id
    // The nonce changes even when the same id is requested again, so each call counts as a new
    // request.
    locateNonce.value += 1
}
