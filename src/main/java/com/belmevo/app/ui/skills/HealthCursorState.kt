/*
 * Six values a health cursor carries; HealthCursorCodec encodes them in this order.
 */
package com.belmevo.app.ui.skills

internal data class HealthCursorState(
    val schemaVersion: Int,
    val catalogRevision: Int,
    val queryHash: String,
    val offset: Int,
    val page: Int,
    val createdAtMillis: Long,
)
