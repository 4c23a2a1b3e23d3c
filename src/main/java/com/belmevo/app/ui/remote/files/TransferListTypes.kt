/*
 * Adapts a per-task content type function to index-based lookup over the given items.
 */
package com.belmevo.app.ui.remote.files

class TransferListTypes(
    private val contentType: (RemoteFileTask) -> String?,
    private val items: List<RemoteFileTask>,
) : (Int) -> String? {
    override fun invoke(index: Int) = contentType(items[index])
}
