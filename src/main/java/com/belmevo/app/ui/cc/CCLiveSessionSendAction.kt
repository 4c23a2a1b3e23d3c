package com.belmevo.app.ui.cc

/**
 * Send outcomes picked by ccLiveSessionSendAction; only Inject carries a terminal id.
 */
internal sealed class CCLiveSessionSendAction {
    data class Inject(val termId: String) : CCLiveSessionSendAction()
    data object SpawnResume : CCLiveSessionSendAction()
    data object RebindExisting : CCLiveSessionSendAction()
}
