package com.belmevo.app.ui.chat

/** Decides whether a cloud chat prepares its initial history. */
object CloudHistoryOriginPolicy {
    /** True for cloud and relay modes unless the session was already restored. */
    fun prepareInitial(mode: String, restored: Boolean?): Boolean =
        mode in setOf("cloud", "myopenclaw", "myhermes") && restored != true
}
