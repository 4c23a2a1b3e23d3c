package com.belmevo.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.ComputerLinkHttpError
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val api: QuanemexCloudAPI,
) : ViewModel() {
    private var activityGeneration = 0
    private val _computerLinkRows = MutableStateFlow<Map<String, ComputerLinkSwitchRow>>(emptyMap())
    private val _computerLinkActivity = MutableStateFlow(ComputerLinkActivityUi())
    private val _killSwitch = MutableStateFlow(KillSwitchUi(KillSwitchPhase.Idle))
    private val killSwitch: StateFlow<KillSwitchUi> = _killSwitch

    private companion object

    fun reloadComputerLinkActivity(retry: Boolean) {
        val owner = api.workDevices.ticket()
        // Each reload bumps the generation, so results from earlier reloads and from in-flight
        // load-more calls are discarded.
        val callerGeneration = ++activityGeneration
        _computerLinkActivity.update { ComputerLinkActivityPolicy.reloading(it, retry) }
        viewModelScope.launch {
            try {
                val page = api.computerLinkActivity(null)
                // Results of a superseded reload or for another work device are dropped.
                if (callerGeneration == activityGeneration && api.workDevices.current(owner, false)) {
                    _computerLinkActivity.value = ComputerLinkActivityPolicy.reloaded(page)
                }
            } catch (e: CancellationException) {
                if (callerGeneration == activityGeneration) {
                    _computerLinkActivity.update { ComputerLinkActivityPolicy.cancelled(it) }
                }
                // Cancellation is rethrown so the coroutine still ends as cancelled.
                throw e
            } catch (_: Exception) {
                if (callerGeneration == activityGeneration && api.workDevices.current(owner, false)) {
                    _computerLinkActivity.update { ComputerLinkActivityPolicy.reloadFailed(it) }
                }
            }
        }
    }

    fun loadMoreComputerLinkActivity() {
        val current = _computerLinkActivity.value
        val before = current.nextBefore
        // Paging needs a cursor and more pages, and is refused while a page is loading, a page has
        // failed, or a reload is running.
        if (before == null || !current.hasMore || current.loadingMore || current.moreFailed ||
            current.refreshing
        ) {
            return
        }

        val owner = api.workDevices.ticket()
        // Load-more reuses the current generation, so a reload started meanwhile makes this page
        // be dropped.
        val callerGeneration = activityGeneration
        // Setting loadingMore before launching makes the guard above reject duplicate taps.
        _computerLinkActivity.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            try {
                val page = api.computerLinkActivity(before)
                if (callerGeneration == activityGeneration && api.workDevices.current(owner, false)) {
                    _computerLinkActivity.update { ComputerLinkActivityPolicy.pageLoaded(it, before, page) }
                }
            } catch (e: CancellationException) {
                if (callerGeneration == activityGeneration) {
                    _computerLinkActivity.update { ComputerLinkActivityPolicy.cancelled(it) }
                }
                throw e
            } catch (_: Exception) {
                if (callerGeneration == activityGeneration) {
                    _computerLinkActivity.update { it.copy(loadingMore = false, moreFailed = true) }
                }
            }
        }
    }

    fun retryMoreComputerLinkActivity() {
        // The guard in loadMoreComputerLinkActivity refuses while moreFailed is set, so it is
        // cleared first.
        _computerLinkActivity.update { it.copy(moreFailed = false) }
        loadMoreComputerLinkActivity()
    }

    fun setComputerLink(deviceId: String, enabled: Boolean) {
        val current = _computerLinkRows.value[deviceId] ?: return
        // Only switching a link off is sent; enable requests, pending rows and rows without a
        // switch are ignored.
        if (enabled || current.pending || !ComputerLinkSwitchPolicy.showsSwitch(current)) return

        val owner = api.workDevices.ticket()
        _computerLinkRows.update {
            it + (deviceId to ComputerLinkSwitchPolicy.begin(current, enabled))
        }
        viewModelScope.launch {
            val next = try {
                // Negative revisions are sent as 0, e.g. -1 becomes 0.
                val setting = api.setComputerLink(
                    deviceId,
                    enabled,
                    maxOf(0, current.revision),
                )
                // The latest row in state is used, falling back to the captured snapshot if it was
                // removed.
                ComputerLinkSwitchPolicy.succeed(
                    _computerLinkRows.value[deviceId] ?: current,
                    setting,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                val parsed = ComputerLinkHttpError.parse(error)
                if (parsed.status == 409 && parsed.code == "stale_revision") {
                    // Prefer the setting carried by the conflict response, else re-read the directory.
                    val setting = ComputerLinkSwitchPolicy.staleSetting(error)
                    val latest = setting?.let {
                        current.copy(
                            enabled = it.enabled,
                            revision = it.revision,
                            access = it.access
                                ?: if (current.access != null) {
                                    // With no access in the conflict response but one shown
                                    // before, access follows the enabled flag.
                                    if (it.enabled) "full" else "off"
                                } else {
                                    null
                                },
                        )
                    } ?: try {
                        // If re-reading the directory fails, the row fails without a latest value.
                        ComputerLinkSwitchPolicy.rows(api.computerLinkDirectory())[deviceId]
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        null
                    }
                    ComputerLinkSwitchPolicy.fail(current, "stale", latest, L10n.isZh())
                } else if (parsed.network) {
                    ComputerLinkSwitchPolicy.fail(current, "offline", null, L10n.isZh())
                } else {
                    ComputerLinkSwitchPolicy.fail(current, "refused", null, L10n.isZh())
                }
            }
            // The outcome is applied only while the same work device is current.
            if (api.workDevices.current(owner, false)) {
                _computerLinkRows.update {
                    // A row removed meanwhile is not re-added.
                    if (it.containsKey(deviceId)) it + (deviceId to next) else it
                }
            }
        }
    }

    fun getKillSwitch(): StateFlow<KillSwitchUi> = killSwitch

    fun openKillSwitch() {
        clearKillSwitchRun()
        reloadComputerLink()
    }

    fun clearKillSwitchRun() {
        val current = _killSwitch.value
        // A run that is stopping is never cleared; a failed run resets to Idle.
        if (current.phase == KillSwitchPhase.Stopping) return
        _killSwitch.value = KillSwitchUi(
            if (current.phase is KillSwitchPhase.Failed) KillSwitchPhase.Idle else current.phase,
        )
    }
}
