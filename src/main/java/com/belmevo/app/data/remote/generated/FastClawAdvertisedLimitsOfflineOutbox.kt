/*
 * Groups three BigInteger limits, one spanning all retained accounts and two applying per account.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

public data class FastClawAdvertisedLimitsOfflineOutbox(
    val encryptedBytesAllRetainedAccounts: BigInteger,
    val encryptedBytesPerAccount: BigInteger,
    val pendingPerAccount: BigInteger,
)
