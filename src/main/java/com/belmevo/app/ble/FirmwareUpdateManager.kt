/*
 * Runs a firmware update for one connected device: it asks the server for a newer image, then
 * downloads and checks that image. It erases the image slot over mcumgr BLE and uploads in
 * test-only mode, publishing everything through one StateFlow. A generation counter works as a
 * ticket. Each coroutine and library callback captures it and compares it before writing state,
 * and cancel() or a new start bumps it so late results from an abandoned run are dropped. While an
 * update runs, a monitor loop polls connection, authorization, clock and recording status every
 * 250 ms. Library callbacks re-enter through scope.launch on the main dispatcher, and any change
 * of signed-in account cancels the whole flow.
 */
package com.belmevo.app.ble

import android.content.Context
import android.os.SystemClock
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import dagger.hilt.android.qualifiers.ApplicationContext
import io.runtime.mcumgr.McuMgrCallback
import io.runtime.mcumgr.McuMgrTransport
import io.runtime.mcumgr.ble.McuMgrBleTransport
import io.runtime.mcumgr.dfu.FirmwareUpgradeCallback
import io.runtime.mcumgr.dfu.FirmwareUpgradeController
import io.runtime.mcumgr.dfu.mcuboot.FirmwareUpgradeManager
import io.runtime.mcumgr.exception.McuMgrException
import io.runtime.mcumgr.image.McuMgrImage
import io.runtime.mcumgr.managers.ImageManager
import io.runtime.mcumgr.response.img.McuMgrImageResponse
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@Singleton
class FirmwareUpdateManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val ble: BleManager,
    private val api: FirmwareUpdateApi,
    private val accounts: AccountSubscriptionStore,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings or the account collector
     * started in init.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutableState = MutableStateFlow(FirmwareUpdateUiState())
    val state: StateFlow<FirmwareUpdateUiState> = mutableState.asStateFlow()

    /**
     * Incremented by cancel() and startUpdate(); a captured ticket that no longer equals it marks
     * work as stale.
     */
    private var generation = 0L
    /**
     * Compared by identity in publish() and fail(), so only the live attempt can write to the
     * state flow.
     */
    private var attempt: FirmwareUpdateAttempt? = null
    private var work: Job? = null
    private var monitor: Job? = null
    private var transport: McuMgrBleTransport? = null
    private var upgrade: FirmwareUpgradeManager? = null
    /**
     * The target the last check ran against; startUpdate() needs it and cancel() clears it.
     */
    private var checkedTarget: FirmwareTarget? = null

    init {
        scope.launch {
            // Collecting also delivers the current account at once, so cancel() runs once at
            // startup and resets the state to its default.
            accounts.state.map { it.account }.distinctUntilChanged().collect { cancel() }
        }
    }

    fun checkForUpdate(hardwareId: String) {
        // A running update is never interrupted by a new check.
        if (state.value.busy) return
        cancel()
        val target = ble.firmwareTarget()?.takeIf { it.hardwareId == hardwareId }
        val account = accounts.state.value.account
        if (target == null || account.userId != target.accountId) {
            mutableState.value = FirmwareUpdateUiState(
                hardwareId,
                FirmwareUpdatePhase.Failed,
                errorCode = "device_information_missing",
            )
            return
        }
        // Not incremented here because cancel() just did so; the check and any later stale
        // callbacks share this ticket.
        val ticket = generation
        checkedTarget = target
        mutableState.value = FirmwareUpdateUiState(hardwareId, FirmwareUpdatePhase.Checking)
        work = scope.launch {
            try {
                val latest = api.latest(account, target)
                // After the network call suspends, a cancel, account switch or different connected
                // device makes the result stale; staleCheck reports connection_lost only if no
                // newer run has started.
                if (generation != ticket || !api.isCurrent(account) || ble.firmwareTarget() != target) {
                    staleCheck(ticket, hardwareId)
                    return@launch
                }
                val block = latest?.let {
                    // The final argument is fixed to true here, whereas startUpdate re-evaluates
                    // it from the live account and connection before acting.
                    FirmwareUpdatePolicy.block(target, it.hardwareRevision, ble.firmwarePowerEvidence(), true)
                }
                mutableState.value = FirmwareUpdateUiState(
                    hardwareId,
                    if (latest == null) FirmwareUpdatePhase.Idle else FirmwareUpdatePhase.Available,
                    info = latest,
                    block = block,
                )
            } catch (error: CancellationException) {
                // Rethrown so job cancellation ends the coroutine instead of showing up as a check
                // failure.
                throw error
            } catch (error: Exception) {
                if (generation == ticket) {
                    mutableState.value = FirmwareUpdateUiState(
                        hardwareId,
                        FirmwareUpdatePhase.Failed,
                        errorCode = (error as? FirmwareUpdateException)?.code ?: "check_failed",
                    )
                }
            }
        }
    }

    fun startUpdate() {
        val target = checkedTarget
        val info = state.value.info
        // Only an update offered by a successful check can start, and it uses that check's target
        // and info.
        if (state.value.phase != FirmwareUpdatePhase.Available || target == null || info == null) return
        val account = accounts.state.value.account
        val block = FirmwareUpdatePolicy.block(
            target,
            info.hardwareRevision,
            ble.firmwarePowerEvidence(),
            account.userId == target.accountId && ble.firmwareTarget() == target,
        )
        // A new block is stored on the existing state, so the phase stays Available and the user
        // can retry.
        if (block != null) {
            mutableState.value = state.value.copy(block = block)
            return
        }
        val device = ble.firmwareDevice(target) ?: return
        // Moving past the check's ticket also invalidates anything still pending from the check.
        val ticket = generation + 1L
        generation = ticket
        val current = FirmwareUpdateAttempt(target)
        attempt = current
        publish(current)
        monitor = scope.launch {
            while (generation == ticket && attempt === current) {
                current.connectionChanged(
                    current.token,
                    authorized = ble.firmwareAuthorized(),
                    current = ble.firmwareTarget(),
                )
                current.tick(current.token, SystemClock.elapsedRealtime())
                // The upgrade is paused or resumed only when the attempt reports that its
                // recording-pause flag changed.
                if (current.recordingChanged(current.token, ble.isDeviceRecording.value)) {
                    if (current.pausedForRecording) upgrade?.pause() else upgrade?.resume()
                }
                publish(current)
                // On a terminal phase the monitor releases the transport, stops the download and
                // erase job, and then exits.
                if (current.phase in setOf(FirmwareUpdatePhase.Failed, FirmwareUpdatePhase.Completed)) {
                    cleanupTransport()
                    work?.cancel()
                    return@launch
                }
                delay(250)
            }
        }
        work = scope.launch {
            try {
                val bytes = api.download(account, info)
                // Same staleness test as in the check, repeated after the download suspends.
                if (generation != ticket || !api.isCurrent(account) || ble.firmwareTarget() != target) {
                    fail(current, "connection_lost")
                    return@launch
                }
                // Either check throwing an exception is turned into a failure code by the catch
                // below.
                FirmwareImageEnvelope.validate(bytes)
                val image = McuMgrImage.fromBytes(bytes)
                // The image needs a 32-byte hash and a non-empty signature TLV (types 32..36) in its trailer.
                val signed = image.hash.size == 32 && image.tlv.trailerEntries.any { entry ->
                    (entry.type.toInt() and 0xff) in setOf(32, 33, 34, 35, 36) && entry.value.isNotEmpty()
                }
                // For example, an image with a 32-byte hash but only empty entries of types 32 to
                // 36 is rejected as unsigned_image.
                if (!signed) {
                    throw FirmwareUpdateException("unsigned_image")
                }
                val mcuTransport = McuMgrBleTransport(context, device).also {
                    it.setLoggingEnabled(false)
                    it.setMaxPacketLength(2475)
                    transport = it
                }
                // A disconnect is expected while the attempt is Reconnecting, after the device
                // resets; at any other phase it fails the attempt.
                mcuTransport.addObserver(object : McuMgrTransport.ConnectionObserver {
                    override fun onConnected() = Unit
                    override fun onDisconnected() {
                        scope.launch {
                            if (generation == ticket && current.phase != FirmwareUpdatePhase.Reconnecting) {
                                fail(current, "connection_lost")
                            }
                        }
                    }
                })
                current.downloaded(current.token)
                publish(current)
                // The slot is erased before upload starts; beginUpload runs only from a successful
                // erase response.
                ImageManager(mcuTransport).erase(object : McuMgrCallback<McuMgrImageResponse> {
                    override fun onResponse(response: McuMgrImageResponse) {
                        scope.launch {
                            // The response is dropped if the attempt was replaced or its phase is
                            // no longer Uploading by the time it arrives.
                            if (generation != ticket || attempt !== current || current.phase != FirmwareUpdatePhase.Uploading) {
                                return@launch
                            }
                            if (!response.isSuccess ||
                                !api.isCurrent(account) ||
                                ble.firmwareTarget() != target
                            ) {
                                fail(current, "prepare_failed")
                                return@launch
                            }
                            try {
                                beginUpload(mcuTransport, current, ticket, bytes)
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                fail(current, "upgrade_failed")
                            }
                        }
                    }

                    override fun onError(error: McuMgrException) {
                        scope.launch { if (generation == ticket) fail(current, "prepare_failed") }
                    }
                })
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation == ticket) fail(current, (error as? FirmwareUpdateException)?.code ?: "upgrade_failed")
            }
        }
    }

    private fun beginUpload(
        bleTransport: McuMgrBleTransport,
        current: FirmwareUpdateAttempt,
        ticket: Long,
        bytes: ByteArray,
    ) {
        val callback = object : FirmwareUpgradeCallback<FirmwareUpgradeManager.State> {
            // Wraps each library callback so it runs on the scope and changes the attempt only
            // while the ticket and attempt are both still live.
            private fun deliver(action: () -> Unit) {
                scope.launch {
                    if (generation == ticket && attempt === current) {
                        action()
                        publish(current)
                    }
                }
            }

            override fun onUpgradeStarted(controller: FirmwareUpgradeController) {
                // Runs directly on the library's thread rather than through deliver, so an upload
                // that starts during recording is held at once.
                if (current.pausedForRecording) {
                    controller.pause()
                }
            }

            override fun onStateChanged(
                prevState: FirmwareUpgradeManager.State,
                newState: FirmwareUpgradeManager.State,
            ) = deliver {
                when (newState) {
                    FirmwareUpgradeManager.State.TEST,
                    FirmwareUpgradeManager.State.CONFIRM -> current.confirming(current.token)
                    FirmwareUpgradeManager.State.RESET -> {
                        // The reset time is passed to the attempt, and the monitor's tick() calls
                        // compare against elapsedRealtime from then on.
                        current.resetting(current.token, SystemClock.elapsedRealtime())
                    }
                    else -> Unit
                }
            }

            override fun onUpgradeCompleted() = deliver {
                current.dfuComplete(current.token, SystemClock.elapsedRealtime())
            }

            override fun onUpgradeFailed(
                state: FirmwareUpgradeManager.State,
                error: McuMgrException,
            ) = deliver { fail(current, "upgrade_failed") }

            // A cancellation coming from the library resets the whole manager, not only this
            // attempt.
            override fun onUpgradeCanceled(state: FirmwareUpgradeManager.State) = deliver { cancel() }

            override fun onUploadProgressChanged(
                bytesSent: Int,
                imageSize: Int,
                timestamp: Long,
            ) = deliver { current.uploadProgress(current.token, bytesSent, imageSize) }
        }
        FirmwareUpgradeManager(bleTransport, callback).apply {
            // In test-only mode the library does not run a confirm step, so the device receives
            // the image for a test boot.
            setMode(FirmwareUpgradeManager.Mode.TEST_ONLY)
            upgrade = this
            start(
                bytes,
                FirmwareUpgradeManager.Settings.Builder()
                    .setEstimatedSwapTime(2_000)
                    .setWindowCapacity(1)
                    .setEraseAppSettings(false)
                    .build(),
            )
            // Covers recording that began before start(), since onUpgradeStarted may already have
            // run.
            if (current.pausedForRecording) {
                pause()
            }
        }
    }

    fun cancel() {
        // Bumping first makes every in-flight coroutine and callback from the earlier run see a
        // stale ticket.
        generation += 1L
        work?.cancel(); work = null
        monitor?.cancel(); monitor = null
        attempt?.cancel(); attempt = null
        checkedTarget = null
        cleanupTransport()
        mutableState.value = FirmwareUpdateUiState()
    }

    private fun fail(current: FirmwareUpdateAttempt, code: String) {
        // A failure from a replaced attempt is ignored.
        if (attempt !== current) return
        current.fail(current.token, code)
        publish(current)
        cleanupTransport()
    }

    private fun staleCheck(ticket: Long, hardwareId: String) {
        if (generation == ticket) {
            mutableState.value = FirmwareUpdateUiState(
                hardwareId,
                FirmwareUpdatePhase.Failed,
                errorCode = "connection_lost",
            )
        }
    }

    /**
     * copy() keeps the info and block fields set by the check; only fields owned by the attempt
     * are overwritten.
     */
    private fun publish(current: FirmwareUpdateAttempt) {
        if (attempt !== current) return
        mutableState.value = state.value.copy(
            hardwareId = current.target.hardwareId,
            phase = current.phase,
            progress = current.progress,
            pausedForRecording = current.pausedForRecording,
            errorCode = current.failureCode,
        )
    }

    private fun cleanupTransport() {
        // The callback is detached before cancelling, so the library's cancellation cannot reach
        // onUpgradeCanceled, whose cancel() would wipe a Failed or Completed state.
        upgrade?.setFirmwareUpgradeCallback(null); upgrade?.cancel(); upgrade = null
        transport?.release(); transport = null
    }
}
