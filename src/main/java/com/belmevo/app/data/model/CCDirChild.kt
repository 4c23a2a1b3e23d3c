/*
 * Holds one listed child entry with its name, path, kind, optional sizes and a flag that defaults
 * to false.
 */
package com.belmevo.app.data.model

data class CCDirChild(
    val name: String,
    val path: String,
    val kind: String,
    val sizeBytes: Long?,
    // 目录/归档内条目的"压缩后"大小，未知时为 null
    val compressedSizeBytes: Long? = null,
    // 归档条目路径不安全时为 true，非归档恒 false
    val unsafe: Boolean = false
)
