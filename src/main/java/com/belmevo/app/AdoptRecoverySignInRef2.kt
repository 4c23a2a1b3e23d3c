/*
 * A callable holder that hands a sign-in candidate to the chat view model's adoptRecoverySignIn
 * and returns nothing.
 */
package com.belmevo.app

import com.belmevo.app.data.remote.MfaSignInCandidate
import com.belmevo.app.ui.chat.ChatViewModel

internal class AdoptRecoverySignInRef2(
    private val viewModel: ChatViewModel,
) {
    operator fun invoke(p0: MfaSignInCandidate) {
        viewModel.adoptRecoverySignIn(p0)
    }
}
