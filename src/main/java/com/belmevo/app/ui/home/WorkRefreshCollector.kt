package com.belmevo.app.ui.home

import android.util.Log
import com.belmevo.app.data.subscription.SubscriptionAccount
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

// Clear the remote cover on every account change and reload it, then
// refresh work connections when the account has a user id.
internal class WorkRefreshCollector<T>(private val model: HomeViewModel) : FlowCollector<SubscriptionAccount> {
    override suspend fun emit(account: SubscriptionAccount) {
        model.remoteCoverGeneration++
        model._remoteCoverHost.value = null
        model._remoteCoverJpeg.value = null
        model.refreshHomeRemoteCover()

        // The cover reset above runs for every account; only the work-connection refresh needs a
        // user id.
        if (account.userId == null) return
        try {
            model.cloudAPI.refreshWorkConnections()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            Log.w("HomeViewModel", "Work computer refresh unavailable")
        }
    }

}
