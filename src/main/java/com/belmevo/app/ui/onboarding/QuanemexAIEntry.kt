package com.belmevo.app.ui.onboarding

/**
 * These are the two ways into the Quanemex AI flow.
 */
enum class QuanemexAIEntry {
    SELECT_CLOUD,
    OPEN_PLAN
}
