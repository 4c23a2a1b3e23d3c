package com.belmevo.app.ui.cc

/**
 * Command center 附件上传产物：附件上传后得到的引用。
 *
 * [url] 是可访问的链接，[filename] 是附件原文件名，[mediaType] 是媒体类型名。
 */
data class CCOutboxUploaded(
    /** 附件原文件名。 */
    val filename: String,
    /** 媒体类型名。 */
    val mediaType: String,
    /** 可访问 URL。 */
    val url: String,
)
