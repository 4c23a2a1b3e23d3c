package com.belmevo.app.ui.chat

/** What to do with one journal receipt; [SETTLED] only applies when the receipt has the same owner. */
enum class ManagedAgentJournalOutcome {
    SETTLED,
    PENDING,
    /**
     * HAND_BACK is for unconfirmed sends and RETRY_OPEN for unconfirmed opens.
     */
    HAND_BACK,
    RETRY_OPEN,
    FORGET,
}
