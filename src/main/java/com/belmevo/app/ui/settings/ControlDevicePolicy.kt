/*
 * Decides which login devices the control-device settings show and how they are grouped.
 * visibleDevices drops leftover or superseded computer identities. group splits what remains.
 * present promotes a lone unflagged computer to current. needsComputerChoice and
 * chooseComputerAction turn the grouping into a prompt decision and an action.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.model.LoginDevice

object ControlDevicePolicy {
    fun group(devices: List<LoginDevice>): ControlDeviceGroups {
        val visible = visibleDevices(devices)
        val computers = visible.filter { it.isComputer() }
        // currentComputer takes only the first flagged computer, and otherComputers drops every
        // flagged one, so any extra flagged computers appear in neither list.
        return ControlDeviceGroups(
            currentComputer = computers.firstOrNull { it.isCurrentControlDevice },
            otherComputers = computers.filterNot { it.isCurrentControlDevice },
            phonesAndTablets = visible.filterNot { it.isComputer() }
        )
    }

    fun present(devices: List<LoginDevice>): ControlDeviceGroups {
        val grouped = group(devices)
        // singleOrNull is null for zero or several others, so promotion happens only with exactly
        // one unflagged computer.
        val implicitCurrent = grouped.otherComputers.singleOrNull()
        if (grouped.currentComputer == null && implicitCurrent != null) {
            return grouped.copy(
                currentComputer = implicitCurrent,
                otherComputers = emptyList()
            )
        }
        return grouped
    }

    fun needsComputerChoice(groups: ControlDeviceGroups): Boolean =
        groups.currentComputer == null && groups.otherComputers.isNotEmpty()

    fun chooseComputerAction(hasExplicitCurrent: Boolean): ControlDeviceAction =
        if (hasExplicitCurrent) ControlDeviceAction.SWITCH else ControlDeviceAction.USE_THIS

    /** True for `bridge:` identities and computers named by a bare IPv4 address. */
    fun isLeftoverComputerIdentity(id: String, name: String?): Boolean =
        id.startsWith("bridge:") || isIPv4Name(name)

    /** True for `mac-` identities once a canonical computer identity is present. */
    fun isSupersededRemoteIdentity(id: String, hasCanonicalComputer: Boolean): Boolean =
        hasCanonicalComputer && id.startsWith("mac-")

    fun computerDisplayName(raw: String?): String {
        // Example: " Mac-mini.local " trims to "Mac-mini" and is shown as "Mac mini". Null gives
        // an empty string.
        val label = raw.orEmpty().trim().removeSuffix(".local")
        return if (label.equals("Mac-mini", ignoreCase = true)) "Mac mini" else label
    }

    fun visibleDevices(devices: List<LoginDevice>): List<LoginDevice> {
        // A work computer with a computer- id counts as canonical and hides every computer with a
        // mac- id.
        val hasCanonicalComputer = devices.any {
            it.isWorkComputer() && it.deviceId.startsWith("computer-")
        }
        return devices.filterNot { device ->
            device.isComputer() && (
                isLeftoverComputerIdentity(device.deviceId, device.deviceName) ||
                    isSupersededRemoteIdentity(device.deviceId, hasCanonicalComputer)
                )
        }
    }

    fun isIPv4Name(name: String?): Boolean = name?.split('.')
        ?.takeIf { it.size == 4 }
        ?.all { part -> part.toIntOrNull()?.let { it in 0..255 } == true }
        ?: false
}
