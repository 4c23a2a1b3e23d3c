/*
 * Records an unbind mode, optional instance reference, and unbound and purge-after time strings.
 */
package com.belmevo.app.data.model

data class PendingUnbind(
    val mode: String,
    val instanceRef: String?,
    val unboundAt: String,
    val purgeAfter: String,
)
