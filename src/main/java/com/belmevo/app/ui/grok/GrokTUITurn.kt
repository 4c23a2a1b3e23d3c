/*
 * Groups the blocks of one conversation turn and flags whether it is the latest.
 */
package com.belmevo.app.ui.grok

data class GrokTUITurn(
    val id: String,
    val title: String,
    val blocks: List<GrokTUIBlock>,
    val isLatest: Boolean
)
