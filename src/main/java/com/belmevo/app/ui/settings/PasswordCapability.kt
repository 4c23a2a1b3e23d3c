/*
 * Password state; PasswordFormPolicy.capability returns only the two known values.
 */
package com.belmevo.app.ui.settings

enum class PasswordCapability {
    UNKNOWN,
    HAS_PASSWORD,
    NO_PASSWORD,
}
