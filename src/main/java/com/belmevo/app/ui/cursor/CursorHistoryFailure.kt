package com.belmevo.app.ui.cursor

/**
 * Produced by CursorHistoryFailurePolicy.classify. Each value has its own empty-paper text.
 */
enum class CursorHistoryFailure {
    COMPUTER_OFFLINE, // 电脑或桥离线
    NETWORK_UNAVAILABLE, // 手机网络或服务器不可达
    COMPUTER_NOT_RESPONDING, // 电脑这次没响应
    MISSING, // 线程确已不在电脑上
    TOO_LARGE, // 大小上限
}
