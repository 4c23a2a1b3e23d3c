package com.belmevo.app.ui.cursor

import com.belmevo.app.data.remote.AccountWorkOwner
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

@Singleton
class CursorReliableDelivery @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val store: CursorSessionStore,
    private val accounts: AccountSubscriptionStore,
    private val scope: CoroutineScope,
    private val work: AccountWorkOwner,
) {

    private val checks = mutableMapOf<String, Job>()

    fun resumeWaiting() {
        val account = accounts.state.value.account
        val userId = account.userId ?: return
        val now = System.currentTimeMillis()
        store.loadPending(userId)
            .filter(CursorPendingSend::waitingForNetwork)
            .forEach { send ->
                if (CursorUnsentPolicy.autoSubmits(send, now)) {
                    work.launch(account) { submit(send.intentId) }
                } else {
                    store.updatePending(userId, send.intentId) { CursorUnsentPolicy.expireWaiting(it, now) }
                }
            }
    }

    fun reconcile(intentId: String) {
        val account = accounts.state.value.account
        val userId = account.userId ?: return
        synchronized(checks) {
            // At most one live poll loop per intent; the lock also guards the map.
            if (checks[intentId]?.isActive == true) return
            val job = work.launch(account) {
                // 38 attempts: 30 polls 400 ms apart (12 s), then 2, 4, 8 and 16 s, then four
                // capped at 30 s, about 162 s in all.
                repeat(38) { attempt ->
                    val send = store.loadPending(userId)
                        .firstOrNull { it.intentId == intentId }
                        ?: return@launch
                    if (!send.submitted || send.receiptSettled) return@launch
                    // Poll quickly at first, then back off exponentially up to 30 s.
                    delay(
                        if (attempt < 30) {
                            400L
                        } else {
                            (2000L shl (attempt - 30)).coerceAtMost(30000L)
                        },
                    )
                    // The signed-in account can change during the delay; a different user's
                    // pending send must not be polled or updated.
                    if (accountId() != userId) return@launch
                    try {
                        val body = api.getCursorDelivery(intentId, send.deliveryAttempt)
                        // Accepts a receipt nested under "receipt" or the body itself.
                        val receiptJson = body.optJSONObject("receipt") ?: body
                        recordReceipt(
                            userId,
                            CursorDeliveryReceipt.fromJson(receiptJson),
                        )
                    } catch (error: CancellationException) {
                        // Rethrown so that cancelling the job ends the loop instead of being
                        // recorded as a failed check.
                        throw error
                    } catch (error: Exception) {
                        if (accountId() == userId) {
                            markNeverRegistered(userId, intentId, error)
                        }
                    }
                }
            } ?: return
            checks[intentId] = job
        }
    }

}
