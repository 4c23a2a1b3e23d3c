/*
 * Lists three kinds of local entry: missing, file, or directory.
 */
package com.belmevo.app.ui.remote.files

enum class RemoteFileLocalEntry {
    Missing,
    File,
    Directory,
}
