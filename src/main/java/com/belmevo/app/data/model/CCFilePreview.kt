/*
 * Immutable value class bundling a path's metadata with optional text or Base64 content, child
 * entries and an error message, compared by value.
 */
package com.belmevo.app.data.model

/**
 * Only the last three properties default to null, so every other argument, including the entries
 * list, must be passed explicitly.
 */
data class CCFilePreview(
    val path: String,
    val resolvedPath: String?,
    val name: String?,
    val kind: String,
    val mimeType: String?,
    val sizeBytes: Long?,
    val mtimeMs: Long?,
    val lineStart: Int?,
    val text: String?,
    val contentBase64: String?,
    val truncated: Boolean,
    val entries: List<CCDirChild>,
    val error: String?,
    val family: String? = null,
    val sourceFingerprint: String? = null,
    val localPath: String? = null,
)
