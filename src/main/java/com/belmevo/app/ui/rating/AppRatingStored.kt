package com.belmevo.app.ui.rating

/**
 * Stored rating prompt state, persisted through the
 * [com.belmevo.app.data.local.PreferencesManager] rating APIs.
 */
enum class AppRatingStored {
    /**
     * Written through AppRatingPromptPolicy.storedRaw and read back by parseStored.
     */
    IDLE,
    PENDING,
    ARMED,
    DUE,
    CONSUMED,
}
