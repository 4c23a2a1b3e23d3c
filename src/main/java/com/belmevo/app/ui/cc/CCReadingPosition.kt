/*
 * An immutable value of a nullable anchor id, an offset and a tail-follow flag, compared field by
 * field.
 */
package com.belmevo.app.ui.cc

internal data class CCReadingPosition(
    val anchorId: String?,
    val offset: Int,
    val followTail: Boolean,
)
