/*
 * Pairs the device's current holder, possibly absent, with its online status.
 */
package com.belmevo.app.data.model

data class TakeoverResult(
    val currentHolder: DeviceHolder?,
    val holderOnline: Boolean,
)
