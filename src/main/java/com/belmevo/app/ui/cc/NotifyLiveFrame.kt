/*
 * Exposes the view model's onLiveFrame to other code in this module.
 */
package com.belmevo.app.ui.cc

internal fun CCSessionViewModel.notifyLiveFrame() = onLiveFrame()
