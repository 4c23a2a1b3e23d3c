/*
 * Inbox buckets, in declaration order, which is the key order of CursorInboxPolicy.group's map.
 */
package com.belmevo.app.ui.cursor

internal enum class CursorInboxGroup {
    NEEDS_INPUT,
    WORKING,
    READY_FOR_REVIEW,
    RECENT,
    LEGACY,
}
