/*
 * Holds one decoded record of a provider or tool effect isolated during a deletion, with revision
 * and reserved cost as BigInteger and timestamps kept as raw strings.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

/** Evidence for one provider or tool effect isolated during a deletion. */
data class DeletionIsolatedEffectEvidence(
  val deletionRevision: BigInteger,
  val dispatchedAt: String?,
  val effectKind: DeletionIsolatedEffectEvidenceEffectKind,
  val internalEvidenceId: String,
  val isolatedAt: String,
  val providerRegistryId: String?,
  val providerRequestId: String?,
  val reservedCostMicros: BigInteger,
  val state: String,
  val usageState: DeletionIsolatedEffectEvidenceUsageState,
) {
  companion object {
    /**
     * Delegates parsing to the shared named codec, passing the type name together with the target
     * class.
     */
    fun decode(json: String): DeletionIsolatedEffectEvidence = FastClawNamedCodec.decodeNamed("DeletionIsolatedEffectEvidence", json, DeletionIsolatedEffectEvidence::class.java)
  }
}
