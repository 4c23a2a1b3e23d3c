/*
 * Two values, Mode and Display, that select a remote-control panel.
 */
package com.belmevo.app.ui.remote

enum class RemoteControlPanel {
    Mode,

    Display
}
