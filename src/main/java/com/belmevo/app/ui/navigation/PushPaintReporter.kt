/*
 * Passes a painted system page key unchanged to systemPagePainted.
 */
package com.belmevo.app.ui.navigation

internal suspend fun PushNavigationViewModel.reportSystemPagePainted(systemPageKey: String) {
    systemPagePainted(systemPageKey)
}
