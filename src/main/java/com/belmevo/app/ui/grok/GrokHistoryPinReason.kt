/*
 * A closed set of six pin reasons, with ordinals following declaration order.
 */
package com.belmevo.app.ui.grok

enum class GrokHistoryPinReason {
    OPEN,
    HEADER_REFRESH,
    BACKGROUND_RECONCILE,
    ATTACHMENT_RETRY,
    OLDER_PAGE_RETRY,
    CATCH_UP
}
