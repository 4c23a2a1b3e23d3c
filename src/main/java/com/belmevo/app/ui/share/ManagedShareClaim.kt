/*
 * Claims a pending share handoff for one engine and session key once the screen is ready. It
 * passes the handoff's text, staged file URIs and send flag to the caller's apply function, then
 * turns failed outcomes into store notices. A second composable watches the "new" reservation and
 * wraps the store in a ManagedShareNewDraft, rebuilt whenever waiting changes.
 */
package com.belmevo.app.ui.share

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.util.L10n
import java.io.File
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Claim the handoff for this exact engine and Session and apply it once. */
@Composable
fun ManagedShareClaim(
    engine: String,
    sessionKey: String,
    ready: Boolean,
    apply: suspend (String, List<Uri?>, Boolean) -> ManagedShareResult
) {
    val context = LocalContext.current
    val store = hiltViewModel<ShareDeliveryViewModel>().store
    // Keying remember on store, engine and key keeps one flow per target, so recomposition does
    // not restart collection.
    val waiting by remember(store, engine, sessionKey) {
        store.waitingFor(engine, sessionKey)
    }.collectAsState(initial = false)
    // The effect reruns when waiting or ready flips, so a handoff that arrives early is claimed
    // once the screen becomes ready.
    LaunchedEffect(waiting, ready, engine, sessionKey) {
        if (!waiting || !ready || sessionKey.isBlank()) return@LaunchedEffect
        // A null claim means nothing is pending, so the effect ends without a notice.
        val handoff = store.claim(engine, sessionKey) ?: return@LaunchedEffect
        // NonCancellable lets apply finish even if the effect is cancelled after the handoff was
        // claimed.
        val result = withContext(NonCancellable) {
            apply(
                handoff.text,
                handoff.files.map { file ->
                    if (File(file.path).exists()) {
                        ShareFileStaging.uriFor(context, file)
                    } else {
                        // A missing file becomes null, keeping each list position aligned with
                        // handoff.files.
                        null
                    }
                },
                handoff.send
            )
        }
        when (result) {
            ManagedShareResult.STALE,
            ManagedShareResult.FILES_REFUSED -> {
                store.notice(L10n.ShareToAgent.readFailedInApp)
            }
            ManagedShareResult.NOT_SENT -> {
                store.notice(L10n.ShareToAgent.cannotSendNow)
            }
            // DRAFTED and SENT need no notice.
            ManagedShareResult.DRAFTED,
            ManagedShareResult.SENT -> Unit
        }
    }
}

@Composable
fun rememberManagedShareNewDraft(engine: String): ManagedShareNewDraft {
    val store = hiltViewModel<ShareDeliveryViewModel>().store
    val waiting by remember(store, engine) {
        store.waitingFor(engine, "new")
    }.collectAsState(initial = false)
    return remember(store, engine, waiting) {
        ManagedShareNewDraft(store, engine, waiting)
    }
}
