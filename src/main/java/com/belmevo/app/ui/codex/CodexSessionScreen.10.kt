package com.belmevo.app.ui.codex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import org.json.JSONObject

@Composable
private fun CodexPermissionRow(
    prompt: CCFrame.ControlRequest,
    submitting: Boolean,
    onAllow: (String) -> Unit,
    onDeny: () -> Unit
) {
    // The JSONObject constructor throws on malformed inputJson. remember parses it again only when
    // inputJson changes.
    val input = remember(prompt.inputJson) { JSONObject(prompt.inputJson) }
    val codexControl = input.optJSONObject("codexControl")
    // Without a codexControl wrapper the whole input is treated as params, so the keys below are
    // read from its top level.
    val params = codexControl?.optJSONObject("params") ?: input
    // With no wrapper the method is empty, so no method check matches and the summary falls back
    // to toolName.
    val method = codexControl?.optString("method", "").orEmpty()
    val isMcpElicitation = method == "mcpServer/elicitation/request"
    val isCommandApproval = method == "item/commandExecution/requestApproval"
    val isPermissionApproval = method == "item/permissions/requestApproval"
    val hasGrantRoot = params.has("grantRoot")
    val commandSummary = when {
        isMcpElicitation -> params.optString("serverName", prompt.toolName)
        isCommandApproval -> "Command approval"
        isPermissionApproval -> "Permission approval"
        method == "item/fileChange/requestApproval" -> "File change approval"
        else -> prompt.toolName
    }
    // Keys keep this fixed order. Absent, JSON null and blank values are dropped. Only command
    // appears bare, so cwd "/tmp" becomes "cwd: /tmp".
    val detail = listOf("command", "cwd", "reason", "grantRoot", "message", "url")
        .mapNotNull { key ->
            params.opt(key)?.takeIf { it != JSONObject.NULL }?.toString()?.takeIf { it.isNotBlank() }?.let { value ->
                if (key == "command") value else "$key: $value"
            }
        }
        .joinToString("\n")
    val availableDecisions = params.optJSONArray("availableDecisions")
    fun decisionAllowed(value: String): Boolean {
        // A missing availableDecisions list counts as allowing nothing, leaving session acceptance
        // to the other two flags.
        if (availableDecisions == null) return false
        return (0 until availableDecisions.length()).any { idx -> availableDecisions.optString(idx) == value }
    }
    // Session-wide acceptance is offered for permission requests, grant-root requests, or when the server lists it
    val showAcceptForSession = isPermissionApproval || hasGrantRoot || decisionAllowed("acceptForSession")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(QuanemexColors.textTertiary.copy(alpha = 0.08f))
            .padding(12.dp)
    ) {
        Text(
            L10n.codexPermissionTitle + " · " + commandSummary,
            color = QuanemexColors.textPrimary,
            fontSize = 13.sp
        )
        if (detail.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(detail, color = QuanemexColors.textTertiary, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // "accept" is offered whatever availableDecisions lists.
            Button(onClick = { onAllow("accept") }, enabled = !submitting) { Text(L10n.codexPermissionAllow) }
            if (showAcceptForSession) {
                // All three buttons share the submitting flag, so none can be clicked while it is
                // true.
                OutlinedButton(onClick = { onAllow("acceptForSession") }, enabled = !submitting) { Text(L10n.codexPermissionAlwaysSession) }
            }
            OutlinedButton(onClick = onDeny, enabled = !submitting) { Text(L10n.codexPermissionDeny) }
        }
    }
}
