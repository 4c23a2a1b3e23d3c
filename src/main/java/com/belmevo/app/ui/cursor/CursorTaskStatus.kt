/*
 * Lists the status values a Cursor task can be shown with.
 */
package com.belmevo.app.ui.cursor

enum class CursorTaskStatus { AWAITING_APPROVAL, NEEDS_INPUT, WORKING, READY_FOR_REVIEW, IDLE }
