/*
 * Lists the outcomes RemotePrivacyPolicy.tap returns: nothing, retry the lookup, show a notice, or
 * send settings.
 */
package com.belmevo.app.ui.remote

internal sealed interface RemotePrivacyAction {
    data object None : RemotePrivacyAction
    data object RetryLookup : RemotePrivacyAction
    data class Notice(val kind: RemotePrivacyNoticeKind) : RemotePrivacyAction
    data class Send(val settings: RemotePrivacySettings) : RemotePrivacyAction
}
