/*
 * Holds one capability identifier string as a compile-time constant.
 */
package com.belmevo.app.ui.remote

internal object RemotePrivacyCapability {
    const val V1 = "security.privacy.v1"
}
