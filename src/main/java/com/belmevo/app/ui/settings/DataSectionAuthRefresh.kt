package com.belmevo.app.ui.settings

// Helper: refresh notification authorization
internal suspend fun refreshNotificationAuthorization(notifVm: NotificationsSectionViewModel) {
    // Must be called from a coroutine because this helper is suspend.
    notifVm.refreshAuthorization()
}
