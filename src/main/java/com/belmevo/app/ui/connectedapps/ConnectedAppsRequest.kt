/*
 * Callable wrapper that hands request headers and an account to the cloud API's connected-apps
 * call and returns its ConnectedAppsResponse.
 */
package com.belmevo.app.ui.connectedapps

import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.SubscriptionAccount

internal class ConnectedAppsRequest(
  private val api: QuanemexCloudAPI,
) {
  suspend operator fun invoke(headers: Map<String, String>, account: SubscriptionAccount): ConnectedAppsResponse =
    api.connectedAppsRequest(headers, account)
}
