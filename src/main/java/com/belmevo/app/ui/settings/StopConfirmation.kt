/*
 * Pairs a device id with the state reported for its stop.
 */
package com.belmevo.app.ui.settings

data class StopConfirmation(val deviceId: String, val state: String)
