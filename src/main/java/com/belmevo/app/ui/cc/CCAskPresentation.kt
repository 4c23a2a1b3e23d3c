/*
 * UI state for pending ask questions, a hidden block id and resolution.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCQuestion

data class CCAskPresentation(
    val hiddenBlockId: String? = null,
    val questions: List<CCQuestion> = emptyList(),
    val resolved: Boolean = false
)
