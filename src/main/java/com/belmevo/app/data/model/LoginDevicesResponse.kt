/*
 * Pairs a list of login devices with one control-device preference.
 */
package com.belmevo.app.data.model

data class LoginDevicesResponse(
    val devices: List<LoginDevice>,
    val preference: ControlDevicePreference,
)
