/*
 * Lists the reasons a transport descriptor can be rejected or misused.
 */
package ai.quanemex.devices

enum class TransportDescriptorError { MALFORMED, UNSUPPORTED, INVALID_CHANNEL, PAYLOAD_TOO_LARGE }
