/*
 * One parsed activity record; only source, endedAt and initiator may be absent.
 */
package com.belmevo.app.ui.settings

data class ComputerLinkActivityItem(
    val id: String,
    val startedAt: Long,
    val endedAt: Long?,
    val state: String,
    val source: ActivityDevice?,
    val target: ActivityDevice,
    val initiator: String?,
    val kind: String,
)
