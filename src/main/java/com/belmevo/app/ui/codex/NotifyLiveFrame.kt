/*
 * Calls onLiveFrame on the view model, adding no other work.
 */
package com.belmevo.app.ui.codex

internal fun CodexSessionViewModel.notifyLiveFrame() { onLiveFrame() }
