/*
 * Bundles one service's id, title, Int logo and the callback that opens it.
 */
package com.belmevo.app.ui.onboarding

data class Service(
    val id: String,
    val title: String,
    val logo: Int,
    val open: () -> Unit,
)
