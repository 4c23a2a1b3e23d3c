/*
 * A frame is either a message or a byte chunk placed at an offset within the transfer named by id.
 */
package com.belmevo.app.ui.remote.files

import java.util.UUID

sealed interface RemoteFileFrame {
    data class Message(val message: RemoteFileMessage) : RemoteFileFrame
    class Chunk(val id: UUID, val offset: Long, val payload: ByteArray) : RemoteFileFrame {
        /**
         * Payloads compare by content, not by array identity.
         */
        override fun equals(other: Any?): Boolean =
            other is Chunk && id == other.id && offset == other.offset && payload.contentEquals(other.payload)
        override fun hashCode(): Int = (id.hashCode() * 31 + offset.hashCode()) * 31 + payload.contentHashCode()
    }
}
