package com.belmevo.app.ui.remote.files

import java.io.File
import java.io.IOException

/**
 * Partial storage plus a delivery operation that moves a finished partial
 * file to its destination under a display name.
 */
class RemoteFileTransferStorage(
    val partials: File,
    val availableBytes: (File) -> Long? = ::usableSpace,
    val deliver: (source: File, displayName: String) -> RemoteFileDelivery,
) {
    companion object {
        fun directory(
            destination: File,
            partials: File,
            availableBytes: (File) -> Long? = ::usableSpace,
        ): RemoteFileTransferStorage = RemoteFileTransferStorage(
            partials = partials,
            availableBytes = availableBytes,
            deliver = { partial, name ->
                if (!destination.isDirectory && !destination.mkdirs()) {
                    throw IOException("destination_unavailable")
                }
                // Pick a name that does not exist yet in the destination.
                val finalName = RemoteFileNaming.collisionFreeName(name) { File(destination, it).exists() }
                val target = File(destination, finalName)
                // Try a rename first; if it fails, copy into the fresh child
                // without overwriting and remove the partial.
                if (!partial.renameTo(target)) {
                    // renameTo can fail, for example across filesystems. With overwrite = false,
                    // copyTo throws if the target appeared in the meantime.
                    partial.copyTo(target, overwrite = false)
                    partial.delete()
                }
                RemoteFileDelivery(finalName, target.absolutePath)
            },
        )

        /**
         * Walks up to the nearest existing ancestor, because a partials folder not yet created
         * reports no space of its own. Returns null if no ancestor exists; a reported 0 also gives
         * null.
         */
        fun usableSpace(file: File): Long? {
            var probe: File? = file
            while (probe != null && !probe.exists()) {
                probe = probe.parentFile
            }
            return probe?.usableSpace?.takeIf { it > 0L }
        }
    }
}
