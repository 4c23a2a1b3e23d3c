package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CCSessionViewModel : ViewModel() {
    lateinit var sessionId: String
    val engine: String
    private lateinit var termId: String
    private val api: QuanemexCloudAPI
    private val accessoryAdapter: CCAccessoryAdapter
    private val _pendingTermPrompt = MutableStateFlow<CCFrame.TermPrompt?>(null)

    private fun deliverTermPromptAnswer(prompt: CCFrame.TermPrompt, optionIndex: Int) {
        // Cleared before the request so the prompt disappears at once and cannot be answered twice
        // while the call is in flight.
        _pendingTermPrompt.value = null
        publishAccessoryStatus()
        viewModelScope.launch {
            runCatching {
                api.ccTermPromptAnswer(
                    prompt.termId, sessionId, prompt.promptId, optionIndex, engine
                )
            }.onSuccess {
                accessoryAdapter.answerSucceeded(prompt)
                // Only clears the notice while it still shows the not-delivered message.
                clearNotice(ifEquals = L10n.ccNotDelivered)
            }.onFailure {
                accessoryAdapter.answerFailed(prompt)
                // Restoring the prompt on failure lets it be answered again, and the status is
                // republished below so the accessory shows it as pending.
                _pendingTermPrompt.value = prompt
                showNotice(L10n.ccNotDelivered)
                publishAccessoryStatus()
            }
        }
    }
}
