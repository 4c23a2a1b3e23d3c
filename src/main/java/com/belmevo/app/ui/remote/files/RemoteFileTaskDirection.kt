/*
 * Transfer directions, each mapped to its host-relative form: upload to the host, download from
 * the host.
 */
package com.belmevo.app.ui.remote.files

enum class RemoteFileTaskDirection {
    Upload,
    Download;

    val hostDirection: RemoteFileHostDirection get() = when (this) {
        Upload -> RemoteFileHostDirection.ToHost
        Download -> RemoteFileHostDirection.FromHost
    }
}
