/*
 * Has the same call shape as the permissions request but never returns: it ignores both arguments
 * and throws apps_unavailable.
 */
package com.belmevo.app.ui.connectedapps

import com.belmevo.app.data.subscription.SubscriptionAccount
import org.json.JSONObject

internal object AppsUnavailable {
    suspend operator fun invoke(json: JSONObject, account: SubscriptionAccount): Nothing {
        throw IllegalStateException("apps_unavailable")
    }
}
