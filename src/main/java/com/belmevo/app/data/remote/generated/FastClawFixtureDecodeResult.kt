/*
 * Pairs a fixture disposition with an optional encoded string.
 */
package com.belmevo.app.data.remote.generated

data class FastClawFixtureDecodeResult(
    val disposition: FastClawFixtureDisposition,
    val encoded: String?,
)
