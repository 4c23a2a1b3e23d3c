/*
 * Ties each onboarding agent to the raw string it is looked up by.
 */
package com.belmevo.app.ui.onboarding

enum class OnboardingGuideAgent(val raw: String) {
    CLAUDE_CODE("claudecode"),
    CODEX("codex"),
    GROK("grokbuild"),
    CURSOR("cursor"),
    OPEN_CLAW("myopenclaw"),
    HERMES("myhermes"),
    QUANEMEX_AI("cloud");

    companion object {
        /**
         * Unknown or null raw values give null.
         */
        fun fromRaw(raw: String?): OnboardingGuideAgent? = entries.firstOrNull { it.raw == raw }
    }
}
