/*
 * Turns the registry's bare permission names into full Health Connect read permissions plus fixed
 * extras. It splits them into medical and ordinary sets by prefix and filters them by the features
 * a client reports. needsRefresh takes that supported set along with a stored revision and a
 * pipe-joined request string, so the supported set has to be computed first.
 */
package com.belmevo.app.ui.skills

import androidx.health.connect.client.HealthConnectClient

internal object HealthDataPermissions {
    private const val MEDICAL_PREFIX = "android.permission.health.READ_MEDICAL_DATA_"

    /**
     * Each descriptor's bare permission gets the android.permission.health. prefix, and
     * descriptors without one add nothing. Repeats such as READ_STEPS collapse in the set, which
     * keeps registry order.
     */
    val allReadPermissions: Set<String> =
        HealthDataRegistry.types
            .mapNotNull { it.permission?.let { permission -> "android.permission.health.$permission" } }
            .toSet() +
            setOf(
                "android.permission.health.READ_HEALTH_DATA_HISTORY",
                "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND",
                "android.permission.health.READ_EXERCISE_ROUTES",
                "android.permission.health.READ_MEDICAL_DATA_PERSONAL_DETAILS",
                "android.permission.health.READ_MEDICAL_DATA_PRACTITIONER_DETAILS",
                "android.permission.health.READ_MEDICAL_DATA_SOCIAL_HISTORY",
            )

    val ordinaryReadPermissions: Set<String> =
        allReadPermissions.filterNot(::isMedicalPermission).toSet()

    val medicalReadPermissions: Set<String> =
        allReadPermissions.filter(::isMedicalPermission).toSet()

    fun isMedicalPermission(permission: String): Boolean = permission.startsWith(MEDICAL_PREFIX)

    fun isMedicalRecord(descriptor: HealthDataDescriptor): Boolean = descriptor.id.startsWith("medical_")

    fun supportedOrdinaryReadPermissions(client: HealthConnectClient): Set<String> =
        supportedReadPermissions(client).filterNot(::isMedicalPermission).toSet()

    fun supportedMedicalReadPermissions(@Suppress("UNUSED_PARAMETER") client: HealthConnectClient): Set<String> =
        emptySet()

    /**
     * Returns true when the stored revision is older than CATALOG_REVISION, when nothing was
     * stored, or when any supported permission is missing from the stored request.
     */
    fun needsRefresh(
        storedRevision: Int,
        storedRequested: String?,
        supported: Set<String>,
    ): Boolean {
        if (storedRevision < HealthDataRegistry.CATALOG_REVISION) return true
        // Blank pieces are dropped, so an empty stored string gives an empty set and refreshes
        // whenever anything is supported.
        val requested =
            storedRequested
                ?.split("|")
                ?.filter(String::isNotBlank)
                ?.toSet()
                ?: return true
        // Example: stored "A|B" with supported {A, C} returns true because C was never requested,
        // while extra stored entries never force a refresh.
        return !requested.containsAll(supported)
    }

    /**
     * A LinkedHashSet keeps allReadPermissions order. Every READ_MEDICAL_DATA_ permission shares
     * one feature check, so those permissions are all kept or all dropped together.
     */
    fun supportedReadPermissions(client: HealthConnectClient): Set<String> =
        allReadPermissions.filterTo(LinkedHashSet()) { permission ->
            // Health Connect feature ids gating each permission; permissions without one are always kept.
            val feature =
                when {
                    permission == "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND" -> 1
                    permission == "android.permission.health.READ_HEALTH_DATA_HISTORY" -> 4
                    permission.startsWith(MEDICAL_PREFIX) -> 6
                    permission == "android.permission.health.READ_SKIN_TEMPERATURE" -> 2
                    permission == "android.permission.health.READ_PLANNED_EXERCISE" -> 3
                    permission == "android.permission.health.READ_MINDFULNESS" -> 5
                    permission == "android.permission.health.READ_ACTIVITY_INTENSITY" -> 7
                    else -> null
                }
            // Feature status 2 means the feature is available.
            feature == null || client.features.getFeatureStatus(feature) == 2
        }
}
