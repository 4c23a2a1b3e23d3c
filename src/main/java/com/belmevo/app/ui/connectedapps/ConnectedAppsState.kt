/*
 * Immutable state for a connected-apps screen. It bundles permission policy data, the subscription
 * account, an apps snapshot, load and refresh flags, per-key busy markers and activity text, a
 * pending authorization and browser launch, error details, and the search, category and selection
 * inputs.
 */
package com.belmevo.app.ui.connectedapps

import com.belmevo.app.data.subscription.SubscriptionAccount

/**
 * Every field has a default, so a no-argument instance is the starting state: not loaded, nothing
 * busy, empty query, category "all" and no selection. As a data class, copy can change chosen
 * fields and keep the rest.
 */
data class ConnectedAppsState(
    val approvalStatus: AppApprovalStatus? = null,
    val permissionPolicies: List<AppConnectionPolicy> = emptyList(),
    val permissionArguments: Map<String, String> = emptyMap(),
    val permissionBusy: Boolean = false,
    val permissionMessage: String? = null,
    val account: SubscriptionAccount = SubscriptionAccount(),
    val snapshot: ConnectedAppsSnapshot = ConnectedAppsSnapshot(),
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val busy: Set<String> = emptySet(),
    val activity: Map<String, String> = emptyMap(),
    val pending: ConnectedAppsPendingAuthorization? = null,
    val browserLaunch: ConnectedAppsBrowserLaunch? = null,
    val completed: ConnectedAppConnection? = null,
    val error: String? = null,
    val refreshFailed: Boolean = false,
    val showAfterCallback: Boolean = false,
    val query: String = "",
    val category: String = "all",
    val selectedAppId: String? = null,
    val showsConnected: Boolean = false,
)
