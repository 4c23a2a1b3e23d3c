/*
 * The result of reading a receipt: accepted with its id, or ready.
 */
package com.belmevo.app.ui.remote

import java.util.UUID

sealed interface RemoteSignalReceipt {
    data class Accepted(val deliveryId: UUID) : RemoteSignalReceipt
    data object Ready : RemoteSignalReceipt
}
