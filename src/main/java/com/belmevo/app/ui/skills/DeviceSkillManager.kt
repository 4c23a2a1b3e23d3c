/*
 * Builds the device skills shown to the user, each with a live permission status, and keeps Health
 * Connect grant state in the "health_permissions" preferences file. Ordinary Android permissions
 * are checked directly on each getSkills call. The Health status is instead read from flags that
 * recordHealthPermissions writes. refreshHealthPermissionStatus queries Health Connect and feeds
 * recordHealthPermissions, so it must run before getSkills for the Health status to match current
 * grants. needsHealthPermissionRefresh compares the stored revision and requested set against the
 * currently supported permissions.
 */
package com.belmevo.app.ui.skills

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.health.connect.client.HealthConnectClient
import com.belmevo.app.util.L10n

/** Manages device skill metadata and permission status. */
object DeviceSkillManager {
    /**
     * Key of the medical records opt-in flag, which setMedicalRecordsEnabled writes into the same
     * health_permissions file.
     */
    private const val MEDICAL_OPT_IN = "medical_records_opt_in"

    /**
     * A new list is built on every call, so each status reflects grants at call time. Reminders
     * declares the same calendar permissions as Calendar and so always shows the same status.
     * toolCount follows however many definitions DeviceToolDefs holds for each skill.
     */
    fun getSkills(context: Context): List<DeviceSkill> {
        return listOf(
            DeviceSkill(
                id = DeviceSkillId.CALENDAR,
                name = L10n.deviceSkillCalendar,
                description = L10n.deviceSkillCalendarDesc,
                icon = "📅",
                toolCount = DeviceToolDefs.defsForSkill(DeviceSkillId.CALENDAR).size,
                permissions = listOf(
                    "android.permission.READ_CALENDAR",
                    "android.permission.WRITE_CALENDAR",
                ),
                phase = 1,
                permissionStatus = checkPermissions(context, listOf(
                    "android.permission.READ_CALENDAR",
                    "android.permission.WRITE_CALENDAR",
                )),
            ),
            DeviceSkill(
                id = DeviceSkillId.CONTACTS,
                name = L10n.deviceSkillContacts,
                description = L10n.deviceSkillContactsDesc,
                icon = "👤",
                toolCount = DeviceToolDefs.defsForSkill(DeviceSkillId.CONTACTS).size,
                permissions = listOf(
                    "android.permission.READ_CONTACTS",
                ),
                phase = 1,
                permissionStatus = checkPermissions(context, listOf(
                    "android.permission.READ_CONTACTS",
                )),
            ),
            DeviceSkill(
                id = DeviceSkillId.LOCATION,
                name = L10n.deviceSkillLocation,
                description = L10n.deviceSkillLocationDesc,
                icon = "📍",
                toolCount = DeviceToolDefs.defsForSkill(DeviceSkillId.LOCATION).size,
                permissions = listOf(
                    "android.permission.ACCESS_FINE_LOCATION",
                ),
                phase = 1,
                permissionStatus = checkPermissions(context, listOf(
                    "android.permission.ACCESS_FINE_LOCATION",
                )),
            ),
            DeviceSkill(
                id = DeviceSkillId.REMINDERS,
                name = L10n.deviceSkillReminders,
                description = L10n.deviceSkillRemindersDesc,
                icon = "⏰",
                toolCount = DeviceToolDefs.defsForSkill(DeviceSkillId.REMINDERS).size,
                permissions = listOf(
                    "android.permission.READ_CALENDAR",
                    "android.permission.WRITE_CALENDAR",
                ),
                phase = 1,
                permissionStatus = checkPermissions(context, listOf(
                    "android.permission.READ_CALENDAR",
                    "android.permission.WRITE_CALENDAR",
                )),
            ),
            DeviceSkill(
                id = DeviceSkillId.HEALTH,
                name = L10n.deviceSkillHealth,
                description = L10n.deviceSkillHealthDesc,
                icon = "❤️",
                toolCount = DeviceToolDefs.defsForSkill(DeviceSkillId.HEALTH).size,
                permissions = emptyList(), // Health Connect uses its own permission model
                phase = 1,
                permissionStatus = checkHealthConnectStatus(context),
            ),
        )
    }

    /**
     * If Health Connect is missing or not ready, the result is DENIED. Otherwise a stored read
     * grant wins, and a recorded request without a read grant counts as DENIED.
     * requested_permission_set is written only when a request passed requestedCurrentCatalog, so
     * refreshes alone leave an ungranted user at NOT_REQUESTED.
     */
    private fun checkHealthConnectStatus(context: Context): PermissionStatus {
        if (HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) {
            return PermissionStatus.DENIED
        }
        val prefs = context.getSharedPreferences("health_permissions", Context.MODE_PRIVATE)
        return when {
            prefs.getBoolean("has_read_access", false) -> PermissionStatus.AUTHORIZED
            prefs.contains("requested_permission_set") -> PermissionStatus.DENIED
            else -> PermissionStatus.NOT_REQUESTED
        }
    }

    fun recordHealthPermissions(
        context: Context,
        granted: Set<String>,
        requestedCurrentCatalog: Boolean = false,
        requestedPermissions: Set<String> = emptySet(),
    ) {
        // Granting only these READ_ permissions does not count as read access.
        val backgroundPermissions = setOf(
            "android.permission.health.READ_EXERCISE_ROUTES",
            "android.permission.health.READ_HEALTH_DATA_HISTORY",
            "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND",
        )
        // Granted {READ_HEALTH_DATA_IN_BACKGROUND} alone gives false. Adding any READ_ permission
        // that is neither in that set nor medical makes it true.
        val hasReadAccess = granted.any {
            it.startsWith("android.permission.health.READ_") &&
                it !in backgroundPermissions &&
                !HealthDataPermissions.isMedicalPermission(it)
        }
        context.getSharedPreferences("health_permissions", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("has_read_access", hasReadAccess)
            .putInt("granted_count", granted.size)
            .also { editor ->
                if (requestedCurrentCatalog) {
                    // Revision 3 and the requested set are stored only for a request of the
                    // current catalog. Sorting before joining with "|" makes {B, A} and {A, B}
                    // both store "A|B", so needsHealthPermissionRefresh sees one string whatever
                    // the set order.
                    editor.putInt("catalog_revision", 3)
                        .putString("requested_permission_set", requestedPermissions.sorted().joinToString("|"))
                }
            }
            .apply()
    }

    /**
     * Checks the stored catalog revision and requested permission set against
     * [supportedPermissions] to decide whether permissions should be requested again.
     */
    fun needsHealthPermissionRefresh(
        context: Context,
        supportedPermissions: Set<String>,
    ): Boolean {
        // Missing values reach HealthDataPermissions.needsRefresh as revision 0 and a null set,
        // which is the state before any catalog request was recorded.
        val prefs = context.getSharedPreferences("health_permissions", Context.MODE_PRIVATE)
        return HealthDataPermissions.needsRefresh(
            storedRevision = prefs.getInt("catalog_revision", 0),
            storedRequested = prefs.getString("requested_permission_set", null),
            supported = supportedPermissions,
        )
    }

    fun isMedicalRecordsEnabled(context: Context): Boolean = false

    fun setMedicalRecordsEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences("health_permissions", Context.MODE_PRIVATE)
            .edit().putBoolean(MEDICAL_OPT_IN, enabled).apply()
    }

    /** Reads the granted Health Connect permissions and records them. */
    suspend fun refreshHealthPermissionStatus(context: Context) {
        // Recording an empty set clears has_read_access and sets granted_count to 0, but it leaves
        // any stored revision and requested set untouched.
        if (HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) {
            recordHealthPermissions(context, emptySet())
            return
        }
        // A failing query returns without writing anything, so the previously recorded flags stay
        // in place.
        val granted = runCatching {
            HealthConnectClient.getOrCreate(context).permissionController.getGrantedPermissions()
        }.getOrNull() ?: return
        recordHealthPermissions(context, granted)
    }

    /**
     * An empty list and a partly granted list both give NOT_REQUESTED, so this method never
     * returns DENIED. For Calendar with READ_CALENDAR granted but WRITE_CALENDAR not, all() fails
     * and the result is NOT_REQUESTED.
     */
    private fun checkPermissions(context: Context, permissions: List<String>): PermissionStatus {
        if (permissions.isEmpty()) return PermissionStatus.NOT_REQUESTED
        val allGranted = permissions.all { perm ->
            ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
        }
        return if (allGranted) PermissionStatus.AUTHORIZED else PermissionStatus.NOT_REQUESTED
    }
}
