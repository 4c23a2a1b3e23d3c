package com.belmevo.app.ui.settings

/** The alert-detail sheet's loading state, surfaced so the UI can show spinner / not-found / error. */
sealed class SecurityAlertLoad {
    data object Loading : SecurityAlertLoad()

    data class Loaded(val event: SecurityEvent) : SecurityAlertLoad()

    /**
     * Not-found state, kept separate from Failed so the UI can tell them apart.
     */
    data object Missing : SecurityAlertLoad()

    data object Failed : SecurityAlertLoad()
}
