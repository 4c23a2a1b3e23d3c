/*
 * An immutable state machine for the remote keyboard. Each event returns a new copy. imeRequest
 * counts IME focus requests. The companion's captureCommand compares imeRequest with the last
 * handled request to decide whether the capture view takes or releases focus.
 */
package com.belmevo.app.ui.remote

internal data class RemoteKeyboardPresentation(
    val isOpen: Boolean = false,
    val surface: RemoteKeyboardSurface = RemoteKeyboardSurface.Ime,
    val imeRequest: Long = 0L,
    private val imeShown: Boolean = false
) {
    sealed interface CaptureCommand {
        data object None : CaptureCommand
        data class Focus(val request: Long) : CaptureCommand
        data object Release : CaptureCommand
    }

    val wantsIme: Boolean get() = isOpen && surface == RemoteKeyboardSurface.Ime
    val showsFloatingControls: Boolean get() = !isOpen

    fun toggleFromUser(): RemoteKeyboardPresentation = if (isOpen) close() else open()

    /**
     * Opening always bumps imeRequest, for example from 3 to 4. With handledRequest still 3,
     * captureCommand then returns Focus(4).
     */
    fun open(): RemoteKeyboardPresentation = copy(
        isOpen = true,
        surface = RemoteKeyboardSurface.Ime,
        imeRequest = imeRequest + 1L,
        imeShown = false
    )

    fun select(value: RemoteKeyboardSurface): RemoteKeyboardPresentation {
        if (!isOpen || value == surface) return this
        // Only a switch back to Ime bumps the counter. A switch to Computer keeps it, so wantsIme
        // is false and a focused capture view gets Release.
        return copy(
            surface = value,
            imeRequest = imeRequest + if (value == RemoteKeyboardSurface.Ime) 1L else 0L,
            imeShown = false
        )
    }

    /**
     * A fresh instance resets imeShown to false but carries imeRequest forward, so the counter
     * never goes backwards.
     */
    fun close(): RemoteKeyboardPresentation = RemoteKeyboardPresentation(
        isOpen = false,
        surface = RemoteKeyboardSurface.Ime,
        imeRequest = imeRequest
    )

    fun systemKeyboard(visible: Boolean): RemoteKeyboardPresentation {
        if (!wantsIme) return this
        if (visible) return copy(imeShown = true)
        // The keyboard was shown before and is now hidden, so the user dismissed it.
        return if (imeShown) close() else this
    }

    fun captureFocusLost(request: Long): RemoteKeyboardPresentation =
        if (wantsIme && request == imeRequest) close() else this

    fun leftForeground(): RemoteKeyboardPresentation = close()

    companion object {
        fun captureCommand(
            wantsIme: Boolean,
            request: Long,
            handledRequest: Long,
            captureFocused: Boolean
        ): CaptureCommand = when {
            wantsIme && request != handledRequest -> CaptureCommand.Focus(request)
            !wantsIme && captureFocused -> CaptureCommand.Release
            else -> CaptureCommand.None
        }
    }
}
