/*
 * Keeps compatibility descriptors keyed by service UUID and rejects duplicates. Picks which link
 * to use from the service UUIDs a device advertises, trying native first.
 */
package ai.quanemex.devices

import java.util.UUID

/** Registers compatibility descriptors and picks a link, always preferring the native service. */
class LogicalLinkRegistry(descriptors: Iterable<TransportDescriptor> = emptyList()) {
    private val descriptorsByService = LinkedHashMap<UUID, TransportDescriptor>()

    init {
        descriptors.forEach { register(it) }
    }

    fun register(descriptor: TransportDescriptor): Boolean {
        // Returns false and keeps the existing entry if the service UUID is already registered.
        // The same happens if the integrationId is already registered, so the first registration
        // wins.
        if (descriptorsByService.containsKey(descriptor.serviceUuid)) return false
        if (descriptorsByService.values.any { it.integrationId == descriptor.integrationId }) return false
        descriptorsByService[descriptor.serviceUuid] = descriptor; return true
    }

    /**
     * The native service always comes first. Registered services follow, sorted by their string
     * form, so the order does not depend on registration order.
     */
    fun getDiscoveryServiceUuids(): List<UUID> =
        listOf(LogicalLink.Native.serviceUuid) + descriptorsByService.keys.sortedBy { it.toString() }

    fun preferred(availableServiceUuids: Set<UUID>): LogicalLink? {
        // Native wins whenever it is advertised. Otherwise, of the advertised registered services,
        // the one with the smallest integrationId is used. Returns null if none of them is
        // advertised.
        if (availableServiceUuids.contains(LogicalLink.Native.serviceUuid)) return LogicalLink.Native
        return descriptorsByService.values
            .filter { availableServiceUuids.contains(it.serviceUuid) }
            .minByOrNull { it.integrationId }
            ?.let { LogicalLink.Compatibility(it) }
    }

    fun descriptor(serviceUuid: UUID): TransportDescriptor? = descriptorsByService[serviceUuid]
}
