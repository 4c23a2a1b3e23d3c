/*
 * Four states of the sync connection, declared without attached data.
 */
package com.belmevo.app.ui.cc

enum class CCSyncState {
    Live,
    Syncing,
    Interrupted,
    Offline,
}
