/*
 * Enumerates the two control-device actions, USE_THIS and SWITCH.
 */
package com.belmevo.app.ui.settings

enum class ControlDeviceAction { USE_THIS, SWITCH }
