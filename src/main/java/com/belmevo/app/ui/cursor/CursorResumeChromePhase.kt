/*
 * The policy gives HIDDEN for a blank or "new" session id and IDENTITY for any other id.
 */
package com.belmevo.app.ui.cursor

enum class CursorResumeChromePhase {
    HIDDEN,
    IDENTITY,
}
