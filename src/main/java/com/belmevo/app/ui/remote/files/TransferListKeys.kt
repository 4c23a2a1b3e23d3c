/*
 * Adapts a per-task key function to the index-based key lookup that lazy lists use.
 */
package com.belmevo.app.ui.remote.files

class TransferListKeys(
    private val key: (RemoteFileTask) -> String,
    private val items: List<RemoteFileTask>,
) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
