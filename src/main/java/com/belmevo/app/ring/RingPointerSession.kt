/*
 * Tracks one pointer request as an immutable value: each call returns an updated copy, or the same
 * instance when the input doesn't apply. begin records a pending id. finish promotes that id to
 * active only after both a successful writeComplete and a matching report have arrived, in either
 * order. After that, reports for the active id replace report when their revision is not older.
 * fail and disconnect clear both ids.
 */
package com.belmevo.app.ring

data class RingPointerSession(
    val report: RingProtocol.PointerReport? = null,
    val pending: Long? = null,
    val active: Long? = null,
    val fresh: Boolean = false,
    val failed: Boolean = false,
    private val accepted: Boolean = false,
    private val buffered: RingProtocol.PointerReport? = null,
) {
    val calibrating: Boolean
        get() = fresh && !failed && pending == null && report?.calibrating == true

    fun begin(id: Long): RingPointerSession {
        // Ids must be nonzero and fit in unsigned 32 bits, and only one request may be pending at
        // a time; otherwise the call is ignored.
        if (id !in 1..0xFFFF_FFFFL || pending != null) return this
        return copy(
            pending = id,
            active = null,
            failed = false,
            accepted = false,
            buffered = null,
        )
    }

    // Revisions are compared modulo 2^32, so only reports not older than the known one are taken.
    fun receive(value: RingProtocol.PointerReport): RingPointerSession {
        // Request 0 can never match, because begin rejects 0.
        if (value.request == 0L) return this
        // While pending, a matching report is buffered unless the buffered one is newer. For
        // example, buffered revision 0xFFFF_FFFF and new revision 2 give (2 - 0xFFFF_FFFF) and
        // 0xFFFF_FFFF = 3, below 2^31, so the wrapped 2 counts as newer.
        pending?.let { expected ->
            if (value.request == expected &&
                buffered?.let { (value.revision - it.revision) and 0xFFFF_FFFFL < (1L shl 31) } != false
            ) return copy(buffered = value).finish()
        }
        // This needs an existing report: with report null the comparison yields null, not true, so
        // the report is dropped.
        active?.let { current ->
            if (value.request == current && report?.let {
                    (value.revision - it.revision) and 0xFFFF_FFFFL < (1L shl 31)
                } == true
            ) return copy(report = value, fresh = true, failed = false)
        }
        return this
    }

    fun writeComplete(id: Long, success: Boolean): RingPointerSession {
        // Completions for any id other than the pending one, including stale ids, are ignored.
        if (pending != id) return this
        return if (success) {
            copy(accepted = true).finish()
        } else {
            fail(id)
        }
    }

    fun fail(id: Long): RingPointerSession {
        // Since && binds tighter than ||, an active request fails only while it is still
        // calibrating.
        if (pending == id || active == id && calibrating) {
            return copy(
                pending = null,
                active = null,
                fresh = false,
                failed = true,
                accepted = false,
                buffered = null,
            )
        }
        return this
    }

    fun disconnect(): RingPointerSession =
        copy(
            pending = null,
            active = null,
            fresh = false,
            failed = false,
            accepted = false,
            buffered = null,
        )

    // Promotes the pending request once both the write was accepted and its readback arrived.
    private fun finish(): RingPointerSession {
        // Either writeComplete or receive may come second, and whichever does completes the
        // promotion.
        val readback = buffered?.takeIf { accepted && it.request == pending } ?: return this
        return copy(
            report = readback,
            pending = null,
            active = pending,
            fresh = true,
            failed = false,
            buffered = null,
        )
    }
}
