/*
 * One audio frame with stream identifiers, sample position, predictor, step index and samples.
 * Equality is overridden to compare the sample contents rather than array identity. The hash uses
 * only the sequence and the samples, so equal frames always hash alike.
 */
package ai.quanemex.devices

public data class DeviceAudioFrame internal constructor(
    public val epoch: UInt,
    public val streamId: UInt,
    public val sequence: UInt,
    public val sampleIndex: UInt,
    public val predictor: Short,
    public val stepIndex: Int,
    public val samples: ShortArray,
) {
    override fun equals(other: Any?): Boolean = other is DeviceAudioFrame &&
        epoch == other.epoch &&
        streamId == other.streamId &&
        sequence == other.sequence &&
        sampleIndex == other.sampleIndex &&
        predictor == other.predictor &&
        stepIndex == other.stepIndex &&
        samples.contentEquals(other.samples)

    override fun hashCode(): Int = 31 * sequence.hashCode() + samples.contentHashCode()
}
