package com.belmevo.app.ui.rating

/**
 * Pure decision logic for the in-app rating prompt. All inputs are
 * passed explicitly (no Android dependencies) so the policy can be
 * unit-tested deterministically.
 *
 * State machine:
 * - idle / pending (legacy): migrate based on [AppRatingInput.usedBefore].
 *   A legacy pending state is always consumed; idle or absent state is
 *   consumed when the user had used the feature before, otherwise armed.
 * - armed: waits for [AppRatingInput.sessionAdopted], then becomes due.
 * - due: presented only once [AppRatingInput.quiet] is set; a due
 *   state expires after 7 days to consumed, never shown.
 *
 * A consumed state is never exposed again. The decision that presents the
 * prompt persists "consumed" at the same time, so it is shown at most once.
 */
object AppRatingPromptPolicy {
    /**
     * A due state expires after 7 days and is consumed without ever being
     * shown.
     */
    const val dueTtlMs = 7L * 24 * 60 * 60 * 1000

    /** Grace period before presenting. */
    const val quietDelayMs = 1_200L

    /**
     * Changing either key prefix orphans every user's stored state.
     */
    fun storageKey(userId: String): String = "quanemex_app_rating_v1.$userId"

    fun dueSinceKey(userId: String): String = "quanemex_app_rating_v1_since.$userId"

    /**
     * Null or unrecognised text maps to null, which needsMigration and migrate treat like absent
     * state.
     */
    fun parseStored(raw: String?): AppRatingStored? = when (raw) {
        "idle" -> AppRatingStored.IDLE
        "pending" -> AppRatingStored.PENDING
        "armed" -> AppRatingStored.ARMED
        "due" -> AppRatingStored.DUE
        "consumed" -> AppRatingStored.CONSUMED
        else -> null
    }

    /**
     * Must stay the exact inverse of parseStored, or a stored state reads back as absent and is
     * migrated again.
     */
    fun storedRaw(value: AppRatingStored): String = when (value) {
        AppRatingStored.IDLE -> "idle"
        AppRatingStored.PENDING -> "pending"
        AppRatingStored.ARMED -> "armed"
        AppRatingStored.DUE -> "due"
        AppRatingStored.CONSUMED -> "consumed"
    }

    /**
     * Whether the stored value still needs a [AppRatingInput.usedBefore]
     * lookup before it can be evaluated: absent, idle and pending states
     * are all resolved by [migrate].
     */
    fun needsMigration(stored: AppRatingStored?): Boolean =
        stored == null || stored == AppRatingStored.IDLE || stored == AppRatingStored.PENDING

    fun migrate(stored: AppRatingStored?, usedBefore: Boolean): AppRatingStored =
        when {
            // No state or idle: a user who had already used the feature
            // never gets the first prompt; everyone else is armed.
            stored == null || stored == AppRatingStored.IDLE ->
                if (usedBefore) AppRatingStored.CONSUMED else AppRatingStored.ARMED
            // Legacy pending state: consume silently.
            stored == AppRatingStored.PENDING -> AppRatingStored.CONSUMED
            else -> stored
        }

    fun evaluate(input: AppRatingInput): AppRatingDecision {
        if (input.userId == null) {
            // Without a user nothing is written.
            return AppRatingDecision(persist = null, persistDueSince = null, present = false)
        }
        val migrated = migrate(input.stored, input.usedBefore)
        return when (migrated) {
            AppRatingStored.CONSUMED ->
                AppRatingDecision(persist = AppRatingStored.CONSUMED, persistDueSince = null, present = false)

            AppRatingStored.ARMED -> {
                if (input.sessionAdopted) {
                    // Becoming DUE never presents in the same evaluation, even when quiet; the
                    // earliest showing is the next evaluation.
                    AppRatingDecision(
                        persist = AppRatingStored.DUE,
                        persistDueSince = input.now,
                        present = false,
                    )
                } else {
                    AppRatingDecision(persist = AppRatingStored.ARMED, persistDueSince = null, present = false)
                }
            }

            AppRatingStored.DUE -> {
                // Expiry is strict: exactly dueTtlMs (604,800,000 ms) after dueSince is still
                // live. A null dueSince never expires here and falls through to the branch that
                // records now.
                if (input.dueSince != null && input.now - input.dueSince > dueTtlMs) {
                    // Expired without ever being shown — consume silently.
                    AppRatingDecision(persist = AppRatingStored.CONSUMED, persistDueSince = null, present = false)
                } else if (input.quiet) {
                    // Presenting and persisting CONSUMED in one decision keeps the prompt to at
                    // most one showing.
                    AppRatingDecision(persist = AppRatingStored.CONSUMED, persistDueSince = null, present = true)
                } else {
                    // A missing timestamp is filled with now, so the TTL clock starts on this
                    // evaluation and a later one can expire it.
                    AppRatingDecision(
                        persist = AppRatingStored.DUE,
                        persistDueSince = input.dueSince ?: input.now,
                        present = false,
                    )
                }
            }

            // Defensive: IDLE and PENDING are always migrated above.
            else -> AppRatingDecision(persist = AppRatingStored.CONSUMED, persistDueSince = null, present = false)
        }
    }
}
