/*
 * Combines the host's confirmed privacy state with unconfirmed pending settings, so the getters
 * show pending edits first, then the confirmed state, then OFF.
 */
package com.belmevo.app.ui.remote

data class RemotePrivacyUi(
    val supported: Boolean? = null,
    val lookupFailed: Boolean = false,
    val state: RemotePrivacyState? = null,
    val pending: RemotePrivacySettings? = null,
    val notice: RemotePrivacyNotice? = null,
    val stateOverdue: Boolean = false
) {
    /**
     * A null state, or any screen value other than "on" or "applying", gives false.
     */
    val isCovering: Boolean
        get() = state?.screen == "on" || state?.screen == "applying"

    val settings: RemotePrivacySettings
        get() = pending ?: state?.settings ?: RemotePrivacySettings.OFF

    val displayedScreen: Boolean
        get() = pending?.screen ?: isCovering

    val pill: RemotePrivacyPill
        get() = RemotePrivacyPolicy.pill(this)

    /**
     * Each null argument keeps the value currently shown, so with(mute = true) keeps the current
     * screen and lockOnEnd.
     */
    fun with(screen: Boolean? = null, mute: Boolean? = null, lockOnEnd: Boolean? = null) =
        RemotePrivacySettings(screen ?: displayedScreen, mute ?: settings.mute, lockOnEnd ?: settings.lockOnEnd)
}
