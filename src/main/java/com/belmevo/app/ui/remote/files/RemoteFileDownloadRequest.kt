package com.belmevo.app.ui.remote.files

/// 下载一项（文件或文件夹）。
data class RemoteFileDownloadRequest(
    val remotePath: String,
    val isDirectory: Boolean,
    val size: Long = 0,
    val modifiedMs: Long = 0,
    val conflict: RemoteFileConflictStrategy = RemoteFileConflictStrategy.KeepBoth,
)
