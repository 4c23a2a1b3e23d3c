/*
 * Runs an over-the-air firmware update of the ring through the MCUmgr FirmwareUpgradeManager and
 * publishes its progress as a StateFlow. start first checks blockReason, then checks that the
 * image parses, then opens a BLE transport to the given address and hands the bytes to the
 * manager. The manager's callbacks map its events onto Phase values. On completion, failure and
 * cancel, each callback calls armUpdate(false) and releases the transport through close. The
 * transport field is shared state: while it is set, a further start opens no second connection.
 */
package com.belmevo.app.ring

import android.bluetooth.BluetoothManager
import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import io.runtime.mcumgr.ble.McuMgrBleTransport
import io.runtime.mcumgr.dfu.FirmwareUpgradeCallback
import io.runtime.mcumgr.dfu.FirmwareUpgradeController
import io.runtime.mcumgr.dfu.mcuboot.FirmwareUpgradeManager
import io.runtime.mcumgr.exception.McuMgrException
import io.runtime.mcumgr.image.McuMgrImage
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ОТА прошивки кольца по MCUmgr. Доступна только при флаге `supportsFirmwareUpdate`.
 *
 * Предусловия: linkState == READY, supportsFirmwareUpdate, кольцо в доке,
 * батарея ≥ 30%.
 */
@Singleton
class RingFirmwareUpdater @Inject constructor(
    @ApplicationContext private val context: Context,
    private val ring: RingManager,
) {
    /**
     * BLOCKED and FAILED carry a reason in State; DONE and REBOOTING carry progress 1.
     */
    enum class Phase { IDLE, BLOCKED, UPLOADING, REBOOTING, DONE, FAILED }

    data class State(
        val phase: Phase = Phase.IDLE,
        val progress: Float = 0f,
        val reason: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Set only while an update runs; close resets it to null so a later start can proceed.
     */
    private var transport: McuMgrBleTransport? = null

    /** Проверка предусловий. Возвращает причину блокировки или null, если можно. */
    fun blockReason(): String? {
        val s = ring.status.value
        if (ring.linkState.value != RingManager.Link.READY) return "not_connected"
        if (!ring.supportsFirmwareUpdate) return "firmware_update_unavailable"
        if (!s.docked) return "not_docked"
        // An unknown battery level counts as 0, so it blocks. For example, 29 returns
        // "battery_low" and 30 passes.
        if ((s.batteryPct ?: 0) < 30) return "battery_low"
        return null
    }

    /**
     * Запускает перепрошивку устройства [address] образом [signedImage].
     * Ход обновления публикуется в [state].
     */
    @Throws(McuMgrException::class)
    fun start(signedImage: ByteArray, address: String) {
        // A blocked attempt only publishes BLOCKED with the reason, and no connection is opened.
        blockReason()?.let {
            _state.value = State(Phase.BLOCKED, reason = it)
            return
        }
        // Образ должен разбираться как MCUboot-образ с 32-байтовым хэшем.
        val image = runCatching { McuMgrImage.fromBytes(signedImage) }.getOrNull()
        // Parsing serves only as a check: the manager below receives the raw signedImage, not the
        // parsed image.
        if (image == null || image.hash.size != 32) {
            _state.value = State(Phase.FAILED, reason = "invalid_image")
            return
        }
        // While an update is already running, the call returns without changing state.
        if (transport != null) return
        val device = (context.getSystemService(Context.BLUETOOTH_SERVICE)
            as BluetoothManager).adapter.getRemoteDevice(address)
        // This is set before the transport exists. Each of the three terminal callbacks sets it
        // back to false.
        ring.armUpdate(true)
        val t = McuMgrBleTransport(context, device).also { it.setLoggingEnabled(false) }
        transport = t
        val manager = FirmwareUpgradeManager(t, object : FirmwareUpgradeCallback<FirmwareUpgradeManager.State> {
            override fun onUpgradeStarted(controller: FirmwareUpgradeController) {
                _state.value = State(Phase.UPLOADING)
            }
            override fun onStateChanged(prev: FirmwareUpgradeManager.State, next: FirmwareUpgradeManager.State) {
                // Only the RESET transition is mapped; other manager states leave the published
                // state unchanged.
                if (next == FirmwareUpgradeManager.State.RESET) _state.value = State(Phase.REBOOTING, 1f)
            }
            override fun onUpgradeCompleted() {
                ring.armUpdate(false)
                _state.value = State(Phase.DONE, 1f)
                close()
            }
            override fun onUpgradeFailed(state: FirmwareUpgradeManager.State, error: McuMgrException) {
                ring.armUpdate(false)
                _state.value = State(Phase.FAILED, reason = error.message ?: "upgrade_failed")
                close()
            }
            override fun onUpgradeCanceled(state: FirmwareUpgradeManager.State) {
                ring.armUpdate(false)
                // Cancel returns to the default State, which is IDLE with progress 0 and no
                // reason.
                _state.value = State()
                close()
            }
            override fun onUploadProgressChanged(bytesSent: Int, imageSize: Int, timestamp: Long) {
                // Progress is the fraction sent, so 51200 of 204800 bytes gives 0.25.
                _state.value = State(Phase.UPLOADING, bytesSent.toFloat() / imageSize)
            }
        })
        // Режим TEST_ONLY, 4 с на swap, окно в один запрос, настройки приложения не стираются.
        manager.setMode(FirmwareUpgradeManager.Mode.TEST_ONLY)
        manager.start(signedImage, FirmwareUpgradeManager.Settings.Builder()
            .setEstimatedSwapTime(4_000)
            .setWindowCapacity(1)
            .setEraseAppSettings(false)
            .build())
    }

    /**
     * Errors from release are swallowed, so the field is always cleared.
     */
    private fun close() {
        runCatching { transport?.release() }
        transport = null
    }
}
