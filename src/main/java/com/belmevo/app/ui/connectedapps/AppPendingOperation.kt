/*
 * Describes one pending tool operation; detailKey joins id and version, so id "a" with version 2
 * gives "a:2".
 */
package com.belmevo.app.ui.connectedapps

data class AppPendingOperation(
    val id: String,
    val version: Int,
    val tool: String,
    val connectionName: String,
    val expiresAt: Long,
    val argumentsPreview: String,
    val argumentsTruncated: Boolean,
) {
    val detailKey: String
        get() = "$id:$version"
}
