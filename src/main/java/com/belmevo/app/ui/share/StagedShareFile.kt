/*
 * Value describing a file staged for sharing, holding its path, name, MIME type and size.
 */
package com.belmevo.app.ui.share

data class StagedShareFile(
    val path: String,
    val name: String,
    val mime: String,
    val size: Long,
)
