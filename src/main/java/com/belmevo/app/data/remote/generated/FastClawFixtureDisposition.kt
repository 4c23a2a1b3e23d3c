/*
 * The three outcomes a FastClawFixtureDecodeResult can carry as its disposition.
 */
package com.belmevo.app.data.remote.generated

enum class FastClawFixtureDisposition {
    ACCEPTED,
    REJECTED,
    CURSOR_NOT_ADVANCED,
}
