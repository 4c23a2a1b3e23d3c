/*
 * Byte cap for results, and default and maximum sample and bucket counts.
 */
package com.belmevo.app.ui.skills

internal object HealthDataLimits {
    const val MAX_RESULT_BYTES = 256 * 1024

    const val DEFAULT_SAMPLE_LIMIT = 200

    const val MAX_SAMPLE_LIMIT = 500

    const val DEFAULT_BUCKET_LIMIT = 180

    const val MAX_BUCKET_LIMIT = 400
}
