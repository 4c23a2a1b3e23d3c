/*
 * Holds a single arbitrary-precision maxUtf8Bytes limit, with data-class equality and copy.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

public data class FastClawAdvertisedLimitsMessageText(
    val maxUtf8Bytes: BigInteger,
)
