/*
 * Retries the cc work connection through the view model, then sets showCcNewPicker to false.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableState
import com.belmevo.app.ui.cc.CcConnectionViewModel

fun retryCcConnection(
    ccViewModel: CcConnectionViewModel,
    showCcNewPicker: MutableState<Boolean>
) {
    ccViewModel.retryWorkConnection()
    showCcNewPicker.value = false
}
