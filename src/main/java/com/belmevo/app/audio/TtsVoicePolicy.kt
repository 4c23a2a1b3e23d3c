/*
 * Picks the best text-to-speech voice for a requested language and decides whether to speak on the
 * device first. Voices are filtered by loose language matching and ranked, and only the winner's
 * quality is thresholded.
 */
package com.belmevo.app.audio

object TtsVoicePolicy {
    const val QUALITY_VERY_HIGH = 500
    const val QUALITY_HIGH = 400
    const val QUALITY_NORMAL = 300

    data class Candidate(
        val name: String,
        val language: String,
        val quality: Int,
    )

    /**
     * Ranks by quality, then exact case-insensitive language match, then the alphabetically last
     * name; null when nothing matches.
     */
    fun bestVoice(language: String, voices: List<Candidate>): Candidate? =
        voices
            .filter { matchesLanguage(it.language, language) }
            .maxWithOrNull(
                compareBy<Candidate> { it.quality }
                    .thenBy { it.language.equals(language, ignoreCase = true) }
                    .thenBy { it.name },
            )

    fun shouldSpeakOnDeviceFirst(language: String, voices: List<Candidate>): Boolean {
        val candidate = bestVoice(language, voices)
        return candidate != null && isOnDevicePreferred(candidate.quality)
    }

    fun matchesLanguage(voiceLanguage: String, requested: String): Boolean {
        val voice = voiceLanguage.lowercase()
        val target = requested.lowercase()
        // Primary subtags are compared too, so "en-GB" matches a request for "en-US".
        return voice == target ||
            voice.startsWith("$target-") ||
            target.substringBefore('-') == voice.substringBefore('-')
    }

    fun isOnDevicePreferred(quality: Int): Boolean =
        quality >= QUALITY_HIGH
}
