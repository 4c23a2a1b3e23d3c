/*
 * Groups twelve per-account, per-conversation and per-turn storage limits as BigInteger values, so
 * numbers beyond the Long range are kept exactly.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

/**
 * None of the twelve fields has a default or is nullable, so every value must be supplied;
 * equality and hashing compare all of them.
 */
data class FastClawAdvertisedLimitsDurableStorage(
    val compactMutationBytesPerAccount: BigInteger,
    val compactMutationRowsPerAccount: BigInteger,
    val hotEventBytesPerAccount: BigInteger,
    val hotEventsPerAccount: BigInteger,
    val hotMutationBytesPerAccount: BigInteger,
    val hotMutationRowsPerAccount: BigInteger,
    val maxReservedBytesPerAcceptedTurn: BigInteger,
    val maxReservedRowsPerAcceptedTurn: BigInteger,
    val messagesPerAccount: BigInteger,
    val messagesPerConversation: BigInteger,
    val reservedControlBytesPerAccount: BigInteger,
    val reservedControlRowsPerAccount: BigInteger,
)
