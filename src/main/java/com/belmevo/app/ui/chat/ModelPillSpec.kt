/*
 * Holds the label, optional model id and enabled flag of one pill.
 */
package com.belmevo.app.ui.chat

data class ModelPillSpec(
    val label: String,
    val modelId: String?,
    val enabled: Boolean,
)
