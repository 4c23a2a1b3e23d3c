/*
 * Holds login devices split into an optional current computer, the other computers, and all
 * non-computers.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.model.LoginDevice

data class ControlDeviceGroups(
    val currentComputer: LoginDevice?,
    val otherComputers: List<LoginDevice>,
    val phonesAndTablets: List<LoginDevice>
)
