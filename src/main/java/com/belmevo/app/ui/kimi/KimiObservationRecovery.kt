/*
 * Delay doubles per attempt from 2 s, capped at 60 s; null outside 1–6.
 */
package com.belmevo.app.ui.kimi

object KimiObservationRecovery {
  fun delay(attempt: Int): Long? = if (attempt in 1..6) 1000L * (1L shl attempt).coerceAtMost(60) else null
}
