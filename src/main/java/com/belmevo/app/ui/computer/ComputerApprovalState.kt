/*
 * A closed set of four states; Submitting and Settled carry a decision string, and Failed carries
 * a notice.
 */
package com.belmevo.app.ui.computer

sealed interface ComputerApprovalState {
    data object Live : ComputerApprovalState

    data class Submitting(
        val decision: String
    ) : ComputerApprovalState

    data class Settled(
        val decision: String
    ) : ComputerApprovalState

    data class Failed(
        val notice: String
    ) : ComputerApprovalState
}
