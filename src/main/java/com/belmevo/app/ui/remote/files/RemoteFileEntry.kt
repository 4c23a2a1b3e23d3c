package com.belmevo.app.ui.remote.files

/// 列目录结果的一项。
data class RemoteFileEntry(
    val name: String,
    val isDirectory: Boolean,
    val size: Long,
    val modifiedMs: Long,
    /// 符号链接的类型与目标；普通条目为 null。
    val kind: String? = null,
    val target: String? = null,
)
