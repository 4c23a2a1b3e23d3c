/*
 * Finds the title of the session that the source named by pushSource has open, and saves it for
 * the push target through the view model's visibility state. cc, codex and grok use displayName
 * and cursor uses its title. computer uses a stored title. dsh uses the title of the JSON entry
 * whose sessionId matches the current one. Any other source uses the chat session whose key
 * matches the active key.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.State
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.service.PushSessionPolicy
import com.belmevo.app.ui.cursor.CursorSession
import com.belmevo.app.ui.dsh.DshState
import com.belmevo.app.ui.navigation.PushNavigationViewModel
import org.json.JSONObject

fun savePushTitle(
    pushViewModel: PushNavigationViewModel,
    pushTarget: PushSessionPolicy.Target,
    pushSource: String,
    ccOpenSession: State<CCSession?>,
    codexOpenSession: State<CCSession?>,
    cursorSelected: State<CursorSession?>,
    grokOpenForPush: State<QuanemexCloudAPI.GrokSession?>,
    computerTitle: State<String?>,
    dshState: State<DshState>,
    chatSessions: State<List<ChatGatewaySession>>,
    activeSessionKey: State<String?>
) {
    // Title of the session the push target currently shows, taken from the source's own state.
    val title = when (pushSource) {
        "cc" -> ccOpenSession.value?.displayName
        "codex" -> codexOpenSession.value?.displayName
        "cursor" -> cursorSelected.value?.title
        "grok" -> grokOpenForPush.value?.displayName
        "computer" -> computerTitle.value
        "dsh" -> dshState.value.sessions.firstOrNull { it: JSONObject -> it.optString("sessionId") == dshState.value.sessionId }?.optString("title")
        else -> chatSessions.value.firstOrNull { it.key == activeSessionKey.value }?.displayName
    }
    // If no session matches or the title is missing, an empty string is saved.
    pushViewModel.visibility.saveTitle(pushTarget, title ?: "")
}
