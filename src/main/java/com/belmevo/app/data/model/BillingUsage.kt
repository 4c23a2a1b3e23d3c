package com.belmevo.app.data.model

/**
 * Billing usage snapshot; every field is nullable and may be absent.
 */
data class BillingUsage(
    val updatedAt: String?,
    val monthlyPercent: Int?,
    val monthlyResetAt: String?,
    val windowPercent: Int?,
    val windowStartedAt: String?,
    val windowRefreshAt: String?,
    /** Whether the usage window is active; null when unknown. */
    val windowActive: Boolean? = null,
)
