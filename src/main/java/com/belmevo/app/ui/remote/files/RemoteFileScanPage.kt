/*
 * Holds one page of scan results.
 */
package com.belmevo.app.ui.remote.files

data class RemoteFileScanPage(
    val items: List<RemoteFileScanItem>,
    val offset: Int,
    val total: Int,
) {
    val nextOffset: Int?
        get() {
            val next = offset + items.size
            // Null once offset plus items reaches total, or if a page is empty.
            return if (next < total && items.isNotEmpty()) next else null
        }
}
