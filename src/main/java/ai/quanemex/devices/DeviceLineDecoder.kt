package ai.quanemex.devices

import java.io.ByteArrayOutputStream

/**
 * Splits the control uplink, which arrives in ATT-sized pieces, into newline-terminated lines and
 * decodes each. A line longer than [DeviceMessageCodec.MAXIMUM_BYTES] is dropped up to its newline.
 */
class DeviceLineDecoder {
    private val line = ByteArrayOutputStream()
    private var overflow = false

    fun push(bytes: ByteArray): List<DeviceMessage> {
        val messages = mutableListOf<DeviceMessage>()
        for (byte in bytes) {
            if (byte == '\n'.code.toByte()) {
                var complete = line.toByteArray()
                // "\r\n" ends a line the same way as "\n".
                if (complete.lastOrNull() == '\r'.code.toByte()) complete = complete.copyOf(complete.size - 1)
                if (!overflow) DeviceMessageCodec.decode(complete)?.let(messages::add)
                line.reset()
                overflow = false
            } else if (!overflow) {
                line.write(byte.toInt())
                if (line.size() > DeviceMessageCodec.MAXIMUM_BYTES + 1) {
                    line.reset()
                    overflow = true
                }
            }
        }
        return messages
    }

    fun reset() {
        line.reset()
        overflow = false
    }
}
