/*
 * Callable wrapper that passes a JSON body and an account to the cloud API's app-permissions
 * request and returns its JSON reply.
 */
package com.belmevo.app.ui.connectedapps

import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.SubscriptionAccount
import org.json.JSONObject

internal class AppPermissionsRequest(
  private val api: QuanemexCloudAPI,
) {
  suspend operator fun invoke(body: JSONObject, account: SubscriptionAccount): JSONObject =
    api.appPermissionsRequest(body, account)
}
