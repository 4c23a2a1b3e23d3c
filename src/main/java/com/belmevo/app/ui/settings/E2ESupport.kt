package com.belmevo.app.ui.settings

/**
 * Static values pinned at build time so the app can address E2E payloads to
 * the support account without fetching its key at runtime.
 */
object E2ESupport {
    /** Base64-encoded public key of the support account. */
    val SUPPORT_PUBLIC_KEY_B64: String = "MCowBQYDK2VuAyEANZUY8YvTpWp7mYln+7401f5CR72izPG0xRFVqBl8SlM="
}
