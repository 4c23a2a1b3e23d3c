/*
 * Lets a screen view and edit the OpenClaw gateway configuration through gatewayRpc calls on
 * UnifiedWSManager. refresh fetches the config and the status. applyConfig turns the returned JSON
 * into the channel, note, voice and MCP server flows, and keeps the raw JSON in config. Each edit
 * method reads one section of that last-loaded config, changes it and passes the whole section to
 * patch. patch sends config.patch and then always calls refresh. Edits made before any config has
 * loaded start from empty sections, and removeMcp then does nothing.
 */
package com.belmevo.app.ui.openclaw

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.websocket.UnifiedWSManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@HiltViewModel
class OpenClawManagementViewModel @Inject constructor(
    private val ws: UnifiedWSManager
) : ViewModel() {
    private val _channels = MutableStateFlow<List<OpenClawChannel>>(emptyList())
    val channels: StateFlow<List<OpenClawChannel>> = _channels.asStateFlow()

    private val _mcp = MutableStateFlow<List<OpenClawMcpServer>>(emptyList())
    val mcp: StateFlow<List<OpenClawMcpServer>> = _mcp.asStateFlow()

    private val _notes = MutableStateFlow<Map<String, String>>(emptyMap())
    val notes: StateFlow<Map<String, String>> = _notes.asStateFlow()

    private val _voice = MutableStateFlow<Map<String, Any>>(emptyMap())
    val voice: StateFlow<Map<String, Any>> = _voice.asStateFlow()

    /**
     * Stays "unknown" until a status call succeeds, and a failed status call keeps the last value.
     */
    private val _health = MutableStateFlow("unknown")
    val health: StateFlow<String> = _health.asStateFlow()

    /**
     * This is the last config returned by config.get or config.patch, and every edit method builds
     * its patch from it.
     */
    private var config = JSONObject()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    /**
     * Keeps a patch failure until the refresh that patch triggers, since refresh otherwise resets
     * the error at its start.
     */
    private var patchError: String? = null

    fun refresh() {
        viewModelScope.launch {
            _loading.value = true
            // Shows a pending patch failure once and then clears it; with none pending, this
            // clears any earlier error.
            _error.value = patchError.also { patchError = null }
            ws.gatewayRpc("config.get")
                .onSuccess(::applyConfig)
                .onFailure { _error.value = it.message ?: "OpenClaw config unavailable" }
            // Health is "degraded" whenever healthy is missing or false.
            ws.gatewayRpc("status").onSuccess {
                _health.value = if (it.optBoolean("healthy", false)) "healthy" else "degraded"
            }
            _loading.value = false
        }
    }

    fun setChannelEnabled(name: String, enabled: Boolean) {
        val channels = config.optJSONObject("channels") ?: JSONObject()
        // The channel's other fields are kept and only enabled is set, while a new name gets a
        // fresh object. The whole channels section is sent.
        channels.put(name, (channels.optJSONObject(name) ?: JSONObject()).put("enabled", enabled))
        patch(JSONObject().put("channels", channels))
    }

    fun saveNote(key: String, value: String) {
        val notes = config.optJSONObject("notes") ?: JSONObject()
        notes.put(key, value)
        patch(JSONObject().put("notes", notes))
    }

    fun setInterruptible(enabled: Boolean) {
        val talk = config.optJSONObject("talk") ?: JSONObject()
        talk.put("interruptible", enabled)
        patch(JSONObject().put("talk", talk))
    }

    fun addMcp(name: String, command: String, args: List<String>) {
        val agents = config.optJSONObject("agents") ?: JSONObject()
        // With no list, a new one is made holding a single agent whose id is main.
        val list = agents.optJSONArray("list") ?: JSONArray().put(JSONObject().put("id", "main"))
        // Index of the "main" agent, falling back to the first entry
        val main = (0 until list.length()).firstOrNull { list.optJSONObject(it)?.optString("id") == "main" } ?: 0
        // For [{id: a}, {id: main}] the index is 1. An empty list gives index 0 with no object, so
        // a new main agent is made and appended.
        val agent = list.optJSONObject(main) ?: JSONObject().put("id", "main")
        val mcp = agent.optJSONObject("mcp") ?: JSONObject()
        val servers = mcp.optJSONArray("servers") ?: JSONArray()
        // Appends without checking for a server of the same name, and leaves out args when it is
        // empty.
        servers.put(JSONObject().put("name", name).put("command", command).also {
            if (args.isNotEmpty()) it.put("args", JSONArray(args))
        })
        mcp.put("servers", servers)
        agent.put("mcp", mcp)
        list.put(main, agent)
        agents.put("list", list)
        patch(JSONObject().put("agents", agents))
    }

    fun removeMcp(name: String) {
        // Returns without patching if any level down to servers is missing.
        val agents = config.optJSONObject("agents") ?: return
        val list = agents.optJSONArray("list") ?: return
        val main = (0 until list.length()).firstOrNull { list.optJSONObject(it)?.optString("id") == "main" } ?: 0
        val agent = list.optJSONObject(main) ?: return
        val mcp = agent.optJSONObject("mcp") ?: return
        val servers = mcp.optJSONArray("servers") ?: return
        val kept = JSONArray()
        for (index in 0 until servers.length()) {
            val server = servers.optJSONObject(index)
            // Removes every entry with a matching name, while entries that are not objects are
            // kept.
            if (server?.optString("name") != name) kept.put(servers.opt(index))
        }
        mcp.put("servers", kept)
        agent.put("mcp", mcp)
        list.put(main, agent)
        agents.put("list", list)
        patch(JSONObject().put("agents", agents))
    }

    private fun patch(value: JSONObject) {
        viewModelScope.launch {
            // On success the response is applied at once.
            ws.gatewayRpc("config.patch", value).onSuccess(::applyConfig)
                .onFailure { patchError = it.message ?: "OpenClaw update failed"; _error.value = patchError }
            // This runs after both success and failure, so the flows end up matching what
            // config.get returns.
            refresh()
        }
    }

    private fun applyConfig(value: JSONObject) {
        config = value
        val channels = value.optJSONObject("channels") ?: JSONObject()
        // Makes one entry per key, sorted by name, and a channel without an enabled flag shows as
        // disabled.
        _channels.value = channels.keys().asSequence().map {
            OpenClawChannel(it, channels.optJSONObject(it)?.optBoolean("enabled", false) ?: false)
        }.sortedBy { it.name }.toList()

        val notes = value.optJSONObject("notes") ?: JSONObject()
        _notes.value = notes.keys().asSequence().associateWith { notes.optString(it) }

        val talk = value.optJSONObject("talk") ?: JSONObject()
        // Missing talk fields default to voiceId "default", interruptible true and an empty
        // wakeWord.
        _voice.value = mapOf(
            "voiceId" to talk.optString("voiceId", "default"),
            "interruptible" to talk.optBoolean("interruptible", true),
            "wakeWord" to talk.optString("wakeWord", "")
        )

        val agents = value.optJSONObject("agents")
        val list = agents?.optJSONArray("list")
        // Picks the same agent that addMcp and removeMcp edit: the first with id main, otherwise
        // the first entry.
        val agent = (0 until (list?.length() ?: 0)).mapNotNull { list?.optJSONObject(it) }.firstOrNull { it.optString("id") == "main" }
            ?: list?.optJSONObject(0)
        val servers = agent?.optJSONObject("mcp")?.optJSONArray("servers") ?: JSONArray()
        // Entries that are not objects are skipped, and a server without args gets an empty list.
        _mcp.value = (0 until servers.length()).mapNotNull { servers.optJSONObject(it) }.map { server ->
            OpenClawMcpServer(
                name = server.optString("name"),
                command = server.optString("command"),
                args = server.optJSONArray("args")?.let { args -> (0 until args.length()).map { index -> args.optString(index) } } ?: emptyList()
            )
        }
    }
}
