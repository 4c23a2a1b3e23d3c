/*
 * Holds fixed onboarding presentation settings: feature flags, sizes, and the orders of pick rows,
 * remote features and privacy sections that screens render.
 */
package com.belmevo.app.ui.onboarding

object OnboardingGuidePresentation {
    const val PICK_HIGHLIGHTS_QUANEMEX_AS_ALL_AGENTS = true
    const val PICK_MAC_AGENTS_USE_ORIGINAL_ROWS = true
    const val REMOTE_SHOWCASE_SHOWS_POINTING_HAND = true
    const val REMOTE_SHOWCASE_SHOWS_DRAWER_ENTRY = true
    const val MAC_DOWNLOAD_URL = "https://app.example/download/mac"
    const val HERO_COPY_BOTTOM_INSET = 28
    const val REMOTE_FEATURE_ICONS_USE_ACCENT_FRAME = false
    const val CONTINUE_BUTTON_HEIGHT = 52
    const val COMPLETION_BUTTON_HEIGHT = 52

    enum class RemoteFeature { WATCH, INPUT, JUMP_TO_AGENT }
    /**
     * PickRow matches OnboardingGuideAgent's entries by name only, with nothing linking the two,
     * so adding an agent needs a matching row here.
     */
    enum class PickRow { QUANEMEX_AI, CLAUDE_CODE, CODEX, GROK, CURSOR, OPEN_CLAW, HERMES }
    enum class PrivacySection { RELAY_PROMISE, MAC_AGENTS, QUANEMEX_AI, SELF_HOSTED, MEDIA, LOCAL }

    /**
     * QUANEMEX_AI comes first here, unlike the OnboardingGuideAgent entry order.
     */
    val PICK_ROWS = listOf(
        PickRow.QUANEMEX_AI, PickRow.CLAUDE_CODE, PickRow.CODEX,
        PickRow.GROK, PickRow.CURSOR, PickRow.OPEN_CLAW, PickRow.HERMES
    )
    /**
     * These must match the raw values of CLAUDE_CODE, CODEX, GROK and CURSOR. QUANEMEX_AI's "cloud"
     * is excluded.
     */
    val MAC_AGENT_IDS = listOf("claudecode", "codex", "grokbuild", "cursor")
    val REMOTE_FEATURES = listOf(RemoteFeature.WATCH, RemoteFeature.INPUT, RemoteFeature.JUMP_TO_AGENT)

    /**
     * A new list is built on each call; compact keeps the first four sections, e.g. RELAY_PROMISE,
     * MAC_AGENTS, QUANEMEX_AI, SELF_HOSTED, while non-compact appends MEDIA and LOCAL for six.
     */
    fun privacySections(compact: Boolean): List<PrivacySection> =
        mutableListOf(PrivacySection.RELAY_PROMISE, PrivacySection.MAC_AGENTS, PrivacySection.QUANEMEX_AI, PrivacySection.SELF_HOSTED)
            .also { if (!compact) it += listOf(PrivacySection.MEDIA, PrivacySection.LOCAL) }
}
