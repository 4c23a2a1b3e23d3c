package com.belmevo.app.data.remote.generated

import java.math.BigInteger

/** Turn admission and effect limits advertised by the server. */
data class FastClawAdvertisedLimitsTurns(
    val activePerAccount: BigInteger,
    val maxEffectsPerTurn: BigInteger,
    val maxProviderEffectsPerTurn: BigInteger,
    val maxToolEffectsPerTurn: BigInteger,
    val queueDeadlineSeconds: BigInteger,
    val queuedPerAccount: BigInteger,
    val queuedPerConversation: BigInteger,
)
