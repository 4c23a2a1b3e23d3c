/*
 * Parsed update offer: version, vetted download URL, board revision and optional changelog.
 */
package com.belmevo.app.ble

import okhttp3.HttpUrl

data class FirmwareUpdateInfo(
    val version: String,
    val url: HttpUrl,
    val hardwareRevision: String,
    val changelog: String?,
)
