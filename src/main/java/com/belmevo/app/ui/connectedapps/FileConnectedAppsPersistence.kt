/*
 * Keeps connected-app state as JSON files in the app's no-backup directory: one snapshot file and
 * one pending-authorization file, each tagged with the owner it was saved for. Reads return null
 * when a file is missing, too large, unparsable, or saved for a different owner, and an owner
 * mismatch also deletes stored data. Writes go to a temporary file that is then renamed over the
 * target.
 */
package com.belmevo.app.ui.connectedapps

import android.content.Context
import java.io.File
import org.json.JSONObject

internal class FileConnectedAppsPersistence(
    context: Context,
) : ConnectedAppsPersistence {

    private val directory = File(context.noBackupFilesDir, "connected-apps")
    private val snapshotFile: File get() = File(directory, "snapshot.json")
    private val pendingFile: File get() = File(directory, "pending.json")

    /**
     * Any read or decode exception becomes null through runCatching; a snapshot saved for another
     * owner clears both files, including any pending authorization.
     */
    override fun snapshot(owner: String): ConnectedAppsSnapshot? = runCatching {
        val encoded = read(snapshotFile) ?: return null
        if (encoded.getString("owner") != owner) {
            clear()
            return null
        }
        ConnectedAppsCodec.decode(encoded.getJSONObject("snapshot")).snapshot.historical()
    }.getOrNull()

    override fun saveSnapshot(owner: String, value: ConnectedAppsSnapshot) {
        write(
            snapshotFile,
            JSONObject().put("owner", owner).put("snapshot", ConnectedAppsCodec.encodeSnapshot(value)),
        )
    }

    override fun pending(owner: String): ConnectedAppsPendingAuthorization? = runCatching {
        val value = read(pendingFile) ?: return null
        // Only the pending file is deleted here, unlike the snapshot path, which clears both.
        if (value.getString("owner") != owner) {
            pendingFile.delete()
            return null
        }
        ConnectedAppsPendingAuthorization(
            owner = owner,
            connectionId = value.getString("connectionId"),
            state = value.getString("state"),
            expiresAt = value.getLong("expiresAt"),
        )
    }.getOrNull()

    /**
     * Passing null removes any stored pending authorization instead of writing one.
     */
    override fun savePending(value: ConnectedAppsPendingAuthorization?) {
        if (value == null) {
            pendingFile.delete()
        } else {
            write(
                pendingFile,
                JSONObject()
                    .put("owner", value.owner)
                    .put("connectionId", value.connectionId)
                    .put("state", value.state)
                    .put("expiresAt", value.expiresAt),
            )
        }
    }

    override fun clear() {
        snapshotFile.delete()
        pendingFile.delete()
    }

    // Missing files and files over 4 MiB are treated as absent.
    private fun read(file: File): JSONObject? {
        if (!file.isFile || file.length() > 4_194_304L) return null
        return JSONObject(file.readText())
    }

    private fun write(file: File, value: JSONObject) {
        directory.mkdirs()
        // Writing to a sibling .tmp file first leaves the existing file untouched if writing fails
        // partway; check throws if the rename does not succeed.
        val temporary = File(directory, "${file.name}.tmp")
        temporary.writeText(value.toString())
        check(temporary.renameTo(file))
    }
}
