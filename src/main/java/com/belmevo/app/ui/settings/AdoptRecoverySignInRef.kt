/*
 * Passes the candidate to ChatViewModel's adoptRecoverySignIn; a member with that signature is
 * resolved ahead of this extension.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.remote.MfaSignInCandidate
import com.belmevo.app.ui.chat.ChatViewModel

// Helper: adopt recovery sign-in
private fun ChatViewModel.adoptRecoverySignIn(candidate: MfaSignInCandidate) {
    adoptRecoverySignIn(candidate)
}
