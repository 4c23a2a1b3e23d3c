package com.belmevo.app.ui.remote.files

internal enum class RemoteFileLocalEntry {
    Missing,
    File,
    Directory,
}
