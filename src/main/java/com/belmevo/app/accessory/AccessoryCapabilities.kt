package com.belmevo.app.accessory

/** Typed accessory capabilities; unknown values are null. */
data class AccessoryCapabilities(
    val buttonCount: Int?,
    val approvalButtonCount: Int?,
    val customButtonCount: Int?,
    val rotaryCount: Int?,
    val rotaryPressCount: Int?,
    val statusSlots: Int,
    val batteryService: Boolean,
    val displayType: String?,
    val displayWidth: Int?,
    val displayHeight: Int?,
    val haptics: List<String>,
)
