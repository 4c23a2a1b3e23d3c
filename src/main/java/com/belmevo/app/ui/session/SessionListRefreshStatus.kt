/*
 * Three phases of a session list refresh that pick the banner's text and icon.
 */
package com.belmevo.app.ui.session

enum class SessionListRefreshStatus {
    Syncing,
    Success,
    Failure,
}
