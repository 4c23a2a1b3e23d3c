/*
 * Hands the activity's pending OAuth callback to the model, clearing it first so a repeat call
 * finds nothing.
 */
package com.belmevo.app

import com.belmevo.app.ui.chat.ChatViewModel

internal fun completeOAuthCallback(activity: MainActivity, model: ChatViewModel) {
    activity.oauthCallback.value?.let {
        activity.oauthCallback.value = null
        model.completeOAuth(it)
    }
}
