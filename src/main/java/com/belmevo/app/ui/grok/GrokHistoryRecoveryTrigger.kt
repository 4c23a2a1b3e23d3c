/*
 * A closed set of six triggers for history recovery.
 */
package com.belmevo.app.ui.grok

enum class GrokHistoryRecoveryTrigger {
    TIMER,
    POLL,
    FOREGROUND,
    ONLINE,
    SOURCE_REVISION_CHANGED,
    USER_RETRY
}
