package com.belmevo.app.ui.chat

/** Presentation is derived from durable row state plus current connectivity; it is not a separate status. */
enum class QuanemexSendPresentation {
    /**
     * Any status other than sending or failed maps here.
     */
    NONE,
    SENDING,
    WAITING_FOR_CONNECTION,
    WAITING_AFTER_SEND,
    QUEUED,
    FAILED,
}
