/*
 * Bundles a locate request's nonce, scope, optional targets, boundary and failed flag.
 */
package com.belmevo.app.ui.chat

internal data class QuanemexCloudLocateRequest(
    val nonce: Int,
    val scope: String,
    val targetId: String?,
    val targetText: String?,
    val boundary: String?,
    val failed: Boolean = false,
)
