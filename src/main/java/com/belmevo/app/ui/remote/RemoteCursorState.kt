/*
 * A cursor snapshot for a remote display: a sequence number, a position normalized to the unit
 * square, a logical display size, visibility and kind, with an optional input receipt and a
 * validation check.
 */
package com.belmevo.app.ui.remote

data class RemoteCursorState(
    val sequence: Long,
    val displayId: String,
    val normalizedX: Double,
    val normalizedY: Double,
    val logicalWidth: Double,
    val logicalHeight: Double,
    val isVisible: Boolean,
    val kind: String = "arrow",
    val inputReceipt: RemoteInputReceipt? = null,
) {
    /** Rejects nonpositive sequences and nonfinite or out-of-range cursor values. */
    fun validate() {
        // The sequence must be positive, and an attached input receipt needs a positive sequence
        // and an epoch of zero or more.
        RemoteWireJson.requireWire(
            sequence > 0 &&
                (inputReceipt == null || (inputReceipt.sequence > 0 && inputReceipt.epoch >= 0)),
        )
        // Example: normalizedX 1.0 and logicalWidth 16384.0 pass, while 1.01 or a width of 0.0
        // fails. The display id length is measured by RemoteWireJson.bytes.
        RemoteWireJson.requireWire(
            displayId.isNotEmpty() && RemoteWireJson.bytes(displayId) <= 64 &&
                normalizedX.isFinite() && normalizedY.isFinite() &&
                normalizedX in 0.0..1.0 && normalizedY in 0.0..1.0 &&
                logicalWidth.isFinite() && logicalHeight.isFinite() &&
                logicalWidth > 0 && logicalHeight > 0 &&
                logicalWidth <= 16384.0 &&
                logicalHeight <= 16384.0,
        )
    }
}
