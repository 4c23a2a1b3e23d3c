/*
 * Runs a device tool requested by a grok event and reports the outcome through ccDeviceToolResult.
 * An unknown tool or a disabled skill gets a failure result naming the reason. Otherwise the
 * event's params are parsed and passed to dispatch.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.skills.DeviceSkillPrefs
import com.belmevo.app.ui.skills.DeviceToolDefs

import org.json.JSONObject

// Failures while reporting a tool result back to the server are ignored.
internal suspend fun GrokChatViewModel.handleDeviceTool(tool: String, callId: String, event: QuanemexCloudAPI.GrokEvent) {
    val def = DeviceToolDefs.find(tool)
    if (def == null) {
        runCatching {
            api.ccDeviceToolResult(callId = callId, success = false, error = "unknown tool: $tool", engine = "grok")
        }
        return
    }
    if (!DeviceSkillPrefs.isEnabled(appContext, def.skill)) {
        runCatching {
            api.ccDeviceToolResult(
                callId = callId,
                success = false,
                error = "Skill ${def.skill.key} is disabled on this device",
                engine = "grok",
            )
        }
        return
    }
    // Malformed params JSON becomes an empty object rather than aborting, so dispatch still runs
    // with no parameters.
    val params = try { JSONObject(event.paramsJson) } catch (_: Throwable) { JSONObject() }
    try {
        val out = def.dispatch(appContext, params)
        runCatching {
            api.ccDeviceToolResult(callId = callId, success = true, result = out, engine = "grok")
        }
    } catch (e: Exception) {
        runCatching {
            api.ccDeviceToolResult(callId = callId, success = false, error = e.message ?: "error", engine = "grok")
        }
    }
}
