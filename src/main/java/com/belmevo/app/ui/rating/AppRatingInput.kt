package com.belmevo.app.ui.rating

/**
 * Input to [AppRatingPromptPolicy.evaluate].
 *
 *   - [usedBefore]: the user had used the feature before this session.
 *   - [sessionAdopted]: an armed state may become due.
 *   - [dueSince]: when the due state was first recorded, null when absent.
 *   - [stored]: the previously persisted state, null when absent.
 */
data class AppRatingInput(
    val userId: String?,
    val stored: AppRatingStored?,
    val usedBefore: Boolean,
    val sessionAdopted: Boolean,
    val dueSince: Long?,
    val quiet: Boolean,
    val now: Long,
)
