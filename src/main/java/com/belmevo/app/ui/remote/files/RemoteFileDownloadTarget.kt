/*
 * Describes a local destination for downloads: unfinished files live under partials, and deliver
 * moves a finished file into place under its relative path, conflict strategy and modification
 * time, returning where it landed.
 */
package com.belmevo.app.ui.remote.files

import java.io.File
import java.io.IOException

/// 下载写入的本地落点。partials 存放未下完的文件。
/// deliver 负责下完的落地，返回最终保存位置。
interface RemoteFileDownloadTarget {
    val displayPath: String
    val partials: File
    fun availableBytes(): Long?
    fun probe(rel: List<String>): RemoteFileLocalEntry
    @Throws(RemoteFileTransferException::class, IOException::class)
    fun deliver(partial: File, rel: List<String>, conflict: RemoteFileConflictStrategy, modifiedMs: Long): RemoteFileDelivery?
    @Throws(RemoteFileTransferException::class, IOException::class)
    fun makeDirectory(rel: List<String>)
}
