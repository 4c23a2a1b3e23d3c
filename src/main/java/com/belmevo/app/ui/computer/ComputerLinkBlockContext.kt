/*
 * Holds the view state that link-block content reads: network, connection, busy action, notice,
 * submission and expansion.
 */
package com.belmevo.app.ui.computer

data class ComputerLinkBlockContext(
    val networkOnline: Boolean,
    val connection: String = "live",
    val busy: String? = null,
    val notice: String? = null,
    val submittedInteractionId: String? = null,
    val expanded: Boolean = false,
)
