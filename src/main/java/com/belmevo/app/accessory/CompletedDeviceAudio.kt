/*
 * Pairs finished audio samples with the generic target they belong to.
 */
package com.belmevo.app.accessory

data class CompletedDeviceAudio<T>(
    val target: T,
    val samples: ShortArray,
)
