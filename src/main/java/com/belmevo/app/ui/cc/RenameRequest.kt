/*
 * A handler that stores the chosen session as the rename target by writing it into the shared
 * state.
 */
package com.belmevo.app.ui.cc

import androidx.compose.runtime.MutableState

import com.belmevo.app.data.model.CCSession

internal class RenameRequest(
    private val renameTarget: MutableState<CCSession?>,
) : (CCSession) -> Unit {
    override fun invoke(it: CCSession) {
        renameTarget.value = it
    }
}
