/*
 * Content-type provider that gives every transfer task null, so all tasks share one type.
 */
package com.belmevo.app.ui.remote.files

object TransferListContentType : (RemoteFileTask) -> String? {
    override fun invoke(item: RemoteFileTask): String? = null
}
