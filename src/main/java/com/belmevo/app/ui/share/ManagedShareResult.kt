/*
 * Outcomes of applying a claimed share handoff, mapped to user notices.
 */
package com.belmevo.app.ui.share

enum class ManagedShareResult { STALE, FILES_REFUSED, DRAFTED, NOT_SENT, SENT }
