/*
 * Marks the given push target as selected through the push view model's visibility state.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.service.PushSessionPolicy
import com.belmevo.app.ui.navigation.PushNavigationViewModel

fun selectPushSession(
    pushViewModel: PushNavigationViewModel,
    pushTarget: PushSessionPolicy.Target
) {
    pushViewModel.visibility.select(pushTarget)
}
