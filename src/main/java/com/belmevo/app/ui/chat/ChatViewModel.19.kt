package com.belmevo.app.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.ToolCallInfo
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.UnifiedWSManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    val wsManager = UnifiedWSManager.getInstance(application)
    private val connectionMode: StateFlow<String> = wsManager.connectionMode.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = "local"
    )

    /**
     * The id is what gets sent to the Gateway, and the name falls back to the id when blank.
     */
    data class PickerOption(val id: String, val name: String)

    /**
     * 当前活跃会话 key。
     */
    private val _activeSessionKey = MutableStateFlow("local_main")
    private val _streamingText = MutableStateFlow("")
    private val _streamingThinking = MutableStateFlow("")
    private val _thinkingActive = MutableStateFlow(false)
    private val _activeToolCalls = MutableStateFlow<List<ToolCallInfo>>(emptyList())
    // ====== Agent/Model 选择 ======
    private val _availableAgents = MutableStateFlow<List<PickerOption>>(listOf(PickerOption("main", "Main")))
    /**
     * This starts as "main" to match the fallback agent option.
     */
    private val _currentAgentId = MutableStateFlow("main")
    private val _availableModels = MutableStateFlow<List<PickerOption>>(emptyList())
    private val _currentModelId = MutableStateFlow<String?>(null)

    fun fetchModelsAndAgents() {
        // Without a connection nothing is fetched, and the lists keep their previous values.
        if (wsManager.connectionState.value != com.belmevo.app.websocket.ConnectionState.CONNECTED) return

        // 拉取 Agent 列表；失败时回落到默认 agent main
        viewModelScope.launch {
            wsManager.gatewayRpc("agents.list").fold(
                onSuccess = { payload ->
                    val arr = payload.optJSONArray("agents")
                    if (arr != null) {
                        val list = (0 until arr.length()).mapNotNull { i ->
                            val o = arr.optJSONObject(i) ?: return@mapNotNull null
                            val id = o.optString("id", "")
                            if (id.isEmpty()) return@mapNotNull null
                            // The display name prefers identity.name, then name, then the id
                            // itself. For example, {"id":"a1","name":""} shows as "a1".
                            val name = o.optJSONObject("identity")?.optString("name", "")?.takeIf { it.isNotEmpty() }
                                ?: o.optString("name", "").takeIf { it.isNotEmpty() } ?: id
                            PickerOption(id, name)
                        }
                        // An empty or fully filtered list still leaves the default "main" option
                        // selectable.
                        _availableAgents.value = list.ifEmpty { listOf(PickerOption("main", "Main")) }
                        // A JSON null would otherwise come back from optString as the text "null",
                        // so it is mapped to a real null first.
                        val defaultId = if (payload.isNull("defaultId")) null else payload.optString("defaultId", null)
                        // 如果当前选中的 Agent 已不在列表里，fallback 到 default
                        if (_availableAgents.value.none { it.id == _currentAgentId.value }) {
                            // The agent is reset only when the current one is no longer listed,
                            // trying defaultId, then the first entry, then "main".
                            _currentAgentId.value = defaultId
                                ?: _availableAgents.value.firstOrNull()?.id
                                ?: "main"
                        }
                    } else {
                        _availableAgents.value = listOf(PickerOption("main", "Main"))
                        _currentAgentId.value = "main"
                    }
                },
                onFailure = {
                    _availableAgents.value = listOf(PickerOption("main", "Main"))
                    if (_currentAgentId.value != "main") _currentAgentId.value = "main"
                }
            )
        }

        // 拉取 Model 列表；失败时清空列表和当前 model
        viewModelScope.launch {
            wsManager.gatewayRpc("models.list").fold(
                onSuccess = { payload ->
                    val arr = payload.optJSONArray("models")
                    if (arr != null) {
                        val models = (0 until arr.length()).mapNotNull { i ->
                            val o = arr.optJSONObject(i) ?: return@mapNotNull null
                            val id = o.optString("id", "")
                            if (id.isEmpty()) return@mapNotNull null
                            PickerOption(id, o.optString("name", "").ifEmpty { id })
                        }
                        // A successful list leaves _currentModelId as it is. Only a failed call
                        // clears it.
                        _availableModels.value = models
                    } else {
                        _availableModels.value = emptyList()
                    }
                },
                onFailure = {
                    _availableModels.value = emptyList()
                    _currentModelId.value = null
                }
            )
        }

        // 主动从 Gateway 拉当前会话的 model
        viewModelScope.launch {
            wsManager.gatewayRpc("sessions.list").onSuccess { payload ->
                val sessionKey = getAgentSessionKey()
                val arr = payload.optJSONArray("sessions")
                // 优先用 session entry 的 model。缺失时再看 defaults.model
                val sessionModel = if (arr != null) {
                    var found: String? = null
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        if (o.optString("key", "") == sessionKey) {
                            val m = o.optString("model", "")
                            if (m.isNotEmpty()) found = m
                            // The loop stops at the first matching key even when its model is
                            // empty, and defaults.model then applies.
                            break
                        }
                    }
                    found
                } else null
                val fallbackDefault = if (sessionModel == null) {
                    payload.optJSONObject("defaults")?.optString("model", "")?.takeIf { it.isNotEmpty() }
                } else null
                val picked = sessionModel ?: fallbackDefault
                // When neither the session nor the defaults name a model, the current selection is
                // kept.
                if (picked != null) _currentModelId.value = picked
            }
        }
    }

    fun switchModel(modelId: String) {
        _currentModelId.value = modelId
        // 本地立刻更新——即使后续 Gateway patch 失败，UI 也不会"闪回"到旧值。
        viewModelScope.launch {
            // The patch result is ignored, so the locally set model stays even if the Gateway
            // rejects it.
            wsManager.gatewayRpc("sessions.patch", JSONObject().apply {
                put("key", getAgentSessionKey())
                put("model", modelId)
            })
        }
    }

    fun switchAgent(agentId: String) {
        // Re-selecting the same agent returns early, so streams are not cleared and history is not
        // fetched again.
        if (agentId == _currentAgentId.value) return
        _currentAgentId.value = agentId

        // The key is computed in every mode, and history below is requested for it even when the
        // active key is left unchanged.
        val newKey = sessionKeyForAgent(agentId)
        // 仅非云端模式下立刻更新活跃会话 key
        if (connectionMode.value != "cloud") _activeSessionKey.value = newKey

        // 1. 清空当前的流式状态
        _streamingText.value = ""
        _streamingThinking.value = ""
        _thinkingActive.value = false

        // 2. 清空上一个 agent 的工具调用临时状态和等待提示
        _activeToolCalls.value = emptyList()
        clearReplyWaiting()

        // 3. 已连接时拉取新会话的历史
        if (wsManager.connectionState.value == ConnectionState.CONNECTED) {
            // When disconnected, no history is requested for the new session.
            wsManager.sendGetHistory(newKey)
        }

        // 4. 从 Gateway 读取新会话的当前 model；不命中时保留现状。
        viewModelScope.launch {
            wsManager.gatewayRpc("sessions.list").onSuccess { payload ->
                val arr = payload.optJSONArray("sessions") ?: return@onSuccess
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Unlike fetchModelsAndAgents, there is no defaults.model fallback here. A
                    // missing entry or an empty model keeps the previous model.
                    if (o.optString("key", "") == newKey) {
                        val m = o.optString("model", "")
                        if (m.isNotEmpty()) _currentModelId.value = m
                        break
                    }
                }
            }
        }
    }
}
