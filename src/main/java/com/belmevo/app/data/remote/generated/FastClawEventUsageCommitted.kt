/*
 * Reports committed usage by the identifier of its usage record.
 */
package com.belmevo.app.data.remote.generated

data class FastClawEventUsageCommitted(
    val kind: String,
    val usageRecordId: String,
)
