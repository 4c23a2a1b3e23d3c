package com.belmevo.app.ring

import com.belmevo.app.audio.OfflineFileStt
import com.belmevo.app.audio.SttUploader
import com.belmevo.app.ble.DeviceFeedback
import com.belmevo.app.data.local.DictionaryStore
import com.belmevo.app.data.local.QuanemexDatabase
import com.belmevo.app.service.StandInAccount
import com.belmevo.app.voice.standInVoice
import com.belmevo.app.websocket.UnifiedWSManager

/** The ring manager with the voice pipeline it hands recordings to, joined as the app's graph joins them. */
internal fun ringManager(account: StandInAccount, db: QuanemexDatabase, ws: UnifiedWSManager): RingManager = account.run {
    RingManager(context, api, auth, standInVoice(account, db, ws), DeviceFeedback(context), SttUploader(auth, OfflineFileStt(context)), DictionaryStore(context))
}.also { ring ->
    // The manager takes the signed-in account on its own thread and resets its state then (the
    // found list among it); it is used once that is done, or has long been done.
    ring._found.value = listOf("" to null)
    val settled = System.currentTimeMillis() + 2_000
    account.waitUntil("the account taken") { ring.discovered.value.isEmpty() || System.currentTimeMillis() > settled }
    ring._found.value = emptyList()
}
