/*
 * Three verdicts: ccShouldFailPendingSend fails Stalled and TuiApiError, and defers Silence to
 * ccShouldFailOnSilence.
 */
package com.belmevo.app.ui.cc

internal enum class CCSendDeliveryVerdict { Silence, Stalled, TuiApiError }
