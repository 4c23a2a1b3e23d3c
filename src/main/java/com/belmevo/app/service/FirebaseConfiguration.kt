package com.belmevo.app.service

import android.content.Context
import com.google.firebase.FirebaseApp
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * Whether this build carries the Firebase project settings (the google-services string resources)
 * and FirebaseApp is running. Without them FirebaseMessaging throws on first use, so push
 * registration is gated on [status].
 */
class FirebaseConfiguration @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    enum class Status { CONFIGURED, MISSING }

    /** Starts FirebaseApp from the resources when nothing has yet; empty settings give MISSING. */
    val status: Status
        get() = if (FirebaseApp.getApps(context).isNotEmpty() || runCatching { FirebaseApp.initializeApp(context) }.getOrNull() != null) {
            Status.CONFIGURED
        } else {
            Status.MISSING
        }
}

object FirebaseConfigurationGate {
    /** Null when push registration may go ahead; otherwise the line to log. */
    fun registrationBlockedMessage(status: FirebaseConfiguration.Status, caller: String): String? =
        if (status == FirebaseConfiguration.Status.CONFIGURED) null
        else "$caller: Firebase is not configured in this build; push registration skipped"
}
