/*
 * Keeps per-engine usage figures for one Mac fresh while the rail is showing in cloud mode. Each
 * loop fetches from the cloud API and writes results into the view model's shared maps, persisted
 * copy and per-engine percent flows, then rebuilds the tiles. Stale loops exit once the model's
 * generation or target moves on.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.subscription.AccountSubscriptionState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Starts one polling loop per engine on the target Mac, keeping the last values when a fetch fails. */
internal class RefreshMacAgentUsageLauncher(
    private val target: AgentRailPresenceTarget,
    private val model: ChatViewModel,
    private val generation: Long,
) {
    /**
     * Every loop runs in the given scope, so cancelling that scope stops them all.
     */
    fun launchAll(scope: CoroutineScope) {
        for (engine in AgentRailUsageSnapshot.ENGINES) {
            // Pairing computer id with engine keeps figures from different Macs apart in the
            // shared maps.
            val key = target.computerId to engine
            scope.launch {
                var attempt = 0
                while (true) {
                    // Checked before each fetch, so a hidden rail, a non-cloud mode or a newer
                    // generation or target ends this loop.
                    val active = model.railForeground && model.connectionMode.value == "cloud" &&
                        generation == model.railUsageGeneration && target == model.railUsageTarget
                    if (!active) break

                    val fetched = try {
                        // The stored snapshot for this key is passed along and is null on the
                        // first fetch.
                        model.cloudApi.getAgentRailUsage(engine, target.computerId, model.railUsage[key])
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that a cancelled scope ends the loop instead
                        // of being counted as a failed fetch.
                        throw e
                    } catch (e: Exception) {
                        // Any other error becomes null, which keeps the current values and
                        // advances the backoff.
                        null
                    }

                    // Rechecked after the suspending fetch, now also matching the signed-in
                    // account and its generation, so a late result is dropped after an account
                    // switch.
                    val stillActive = model.railForeground && model.connectionMode.value == "cloud" &&
                        generation == model.railUsageGeneration && target == model.railUsageTarget &&
                        target.accountId == model.subscriptions.state.value.account.userId &&
                        target.accountGeneration == model.subscriptions.state.value.account.generation
                    if (!stillActive) return@launch
                    when (fetched) {
                        is AgentRailUsageSnapshot.Outcome.Replace -> {
                            model.railUsage = model.railUsage + (key to fetched.snapshot)
                            model.railUsageRaw = model.railUsageRaw + (key to fetched.raw)
                            model.persistRailUsage(target.accountId)
                            val percent = fetched.snapshot.usedPercent(System.currentTimeMillis())
                            if (engine == "cc") model._ccUsedPercent.value = percent
                            if (engine == "codex") model._codexUsedPercent.value = percent
                        }
                        AgentRailUsageSnapshot.Outcome.Clear -> {
                            model.railUsage = model.railUsage - key
                            model.railUsageRaw = model.railUsageRaw - key
                            model.persistRailUsage(target.accountId)
                            if (engine == "cc") model._ccUsedPercent.value = null
                            if (engine == "codex") model._codexUsedPercent.value = null
                        }
                        AgentRailUsageSnapshot.Outcome.Keep, null -> Unit
                    }
                    // Runs after every fetch, even when nothing changed.
                    model.rebuildRailTiles()

                    // Keep counts as success. For example, three failures in a row give waits of
                    // 2s, 4s and 8s; a fourth gives 16s, which is capped to 15s.
                    attempt = if (fetched == null) (attempt + 1).coerceAtMost(4) else 0
                    val cadence = if (attempt == 0) 15_000L else {
                        (1_000L shl attempt).coerceAtMost(15_000L)
                    }
                    // Poll every 15s; after failures retry at 2/4/8/15s
                    delay(cadence)
                }
            }
        }
    }
}
