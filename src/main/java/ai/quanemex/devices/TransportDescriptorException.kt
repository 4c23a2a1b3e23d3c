/*
 * Carries a TransportDescriptorError and uses its name as the message.
 */
package ai.quanemex.devices

class TransportDescriptorException(val error: TransportDescriptorError) : Exception(error.name)
