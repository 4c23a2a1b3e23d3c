// Stand-in for mcumgr-android's MCUboot upgrade manager (see io/runtime/mcumgr/McuMgrTransport.kt):
// it validates the image for real, then fails the upload, since there is no SMP transport.
package io.runtime.mcumgr.dfu.mcuboot

import io.runtime.mcumgr.McuMgrTransport
import io.runtime.mcumgr.dfu.FirmwareUpgradeCallback
import io.runtime.mcumgr.dfu.FirmwareUpgradeController
import io.runtime.mcumgr.exception.McuMgrException
import io.runtime.mcumgr.image.McuMgrImage
import io.runtime.mcumgr.managers.ImageManager

class FirmwareUpgradeManager(
    private val transport: McuMgrTransport,
    private var callback: FirmwareUpgradeCallback<State>?,
) : FirmwareUpgradeController {
    enum class State { NONE, VALIDATE, UPLOAD, TEST, RESET, CONFIRM, SUCCESS }

    enum class Mode { TEST_AND_CONFIRM, CONFIRM_ONLY, TEST_ONLY, NONE }

    class Settings private constructor(
        val estimatedSwapTime: Int,
        val windowCapacity: Int,
        val eraseAppSettings: Boolean,
    ) {
        class Builder {
            private var swapTime = 0
            private var window = 1
            private var erase = true
            fun setEstimatedSwapTime(milliseconds: Int) = apply { swapTime = milliseconds }
            fun setWindowCapacity(capacity: Int) = apply { window = capacity }
            fun setEraseAppSettings(eraseSettings: Boolean) = apply { erase = eraseSettings }
            fun build() = Settings(swapTime, window, erase)
        }
    }

    var mode = Mode.TEST_AND_CONFIRM
        private set
    var state = State.NONE
        private set
    var isPaused = false
        private set

    fun setMode(mode: Mode) { this.mode = mode }

    fun setFirmwareUpgradeCallback(callback: FirmwareUpgradeCallback<State>?) { this.callback = callback }

    fun start(image: ByteArray, settings: Settings) {
        if (state != State.NONE) return
        callback?.onUpgradeStarted(this)
        moveTo(State.VALIDATE)
        // Even a well-formed image ends here in failure, reported in state VALIDATE with the
        // NO_TRANSPORT message. No upload, progress or completion callback ever follows, whereas
        // the library goes on to upload the image over SMP.
        val error = try {
            McuMgrImage.fromBytes(image)
            McuMgrException(ImageManager.NO_TRANSPORT)
        } catch (invalid: McuMgrException) {
            invalid
        }
        val failed = state
        state = State.NONE
        callback?.onUpgradeFailed(failed, error)
    }

    override fun pause() { isPaused = state != State.NONE }

    override fun resume() { isPaused = false }

    override fun cancel() {
        if (state == State.NONE) return
        val canceled = state
        state = State.NONE
        callback?.onUpgradeCanceled(canceled)
    }

    private fun moveTo(next: State) {
        val previous = state
        state = next
        callback?.onStateChanged(previous, next)
    }
}
