/*
 * Sends a new session title, then calls onDismiss on success or clears the saving flag and shows
 * an error on failure.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n

internal suspend fun renameSession(
    onRename: suspend (String) -> Result<QuanemexCloudAPI.GrokSession>,
    title: String,
    onDismiss: () -> Unit,
    setSaving: (Boolean) -> Unit,
    setError: (String?) -> Unit,
) {
    val result = onRename(title)
    if (result.isSuccess) {
        onDismiss()
    } else {
        setSaving(false)
        // Only a fixed localized message is shown; the failure's exception is not used.
        setError(L10n.sessionRenameNoAck)
    }
}
