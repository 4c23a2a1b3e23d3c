// Left out of the build (listed in build/pending.txt): a second CodexMcpFormRow with another
// signature; the built one, which its caller matches, is in CodexSessionScreen.kt.
package com.belmevo.app.ui.codex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
private fun CodexMcpFormRow(
    `object`: JSONObject,
    expanded: Boolean,
    onSubmit: (Map<String, String>) -> Unit,
    onCancel: () -> Unit,
) {
    data class McpItem(
        val key: String,
        val label: String,
        val desc: String,
        val type: String,
        val required: Boolean,
        val isPassword: Boolean,
        val enum: List<String>?,
    )
    fun displayLabel(raw: String): String {
        /**
         * For example, "api_key" becomes "Api key". Only the first character is uppercased.
         */
        return raw.replace("_", " ").replaceFirstChar { it.uppercase() }
    }
    // Builds one form field per entry of the "properties" schema object
    val items = remember(`object`) {
        // Without "properties" the form has no fields, only the header and the buttons.
        val props = `object`.optJSONObject("properties") ?: return@remember emptyList<McpItem>()
        val reqArr = `object`.optJSONArray("required")
        // The !! cannot fail: when "required" is missing the range is 0 until 0 and the lambda
        // never runs.
        val reqKeys = (0 until (reqArr?.length() ?: 0)).map { i -> reqArr!!.getString(i) }.toSet()
        props.keys().asSequence().map { k ->
            val s = props.optJSONObject(k) ?: JSONObject()
            // Fields are masked when the name contains token, key, pwd or password in any case.
            // For example, "API_KEY" and "monkey" both match.
            McpItem(
                k,
                displayLabel(k),
                s.optString("description"),
                s.optString("type", "string"),
                k in reqKeys,
                k.contains("token", true) || k.contains("key", true) || k.contains("pwd", true) || k.contains("password", true),
                if (s.has("enum")) s.getJSONArray("enum").let { a -> (0 until a.length()).map { a.getString(it) } } else null,
            )
        }.toList()
    }
    // Keyed by field name and filled only through edits and dropdown picks, so it starts empty.
    val values = remember { mutableStateMapOf<String, String>() }
    val fallbackTitle = "MCP server needs additional input."
    // Scrolling is applied only when expanded. Collapsed, the column takes the height its parent
    // allows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(16.dp))
            .border(BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant), RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHighest)
            .then(if (expanded) Modifier.verticalScroll(rememberScrollState()) else Modifier)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Header with MCP server name and description
        val title = `object`.optString("title").ifBlank { `object`.optString("description", fallbackTitle) }
        // With no "title" key, the description already serves as the header, so it is not shown a
        // second time.
        val desc = if (`object`.has("title")) `object`.optString("description") else ""
        Text(title)
        if (desc.isNotBlank()) {
            Text(desc, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        // Dynamic fields
        items.forEach { item ->
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The asterisk only marks the field. Nothing here blocks Confirm while it is
                // empty.
                val labelText = if (item.required) "${item.label} *" else item.label
                Text(labelText, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurface)
                if (item.enum != null) {
                    // Select field (dropdown)
                    var expandedDD by remember { mutableStateOf(false) }
                    val bd = MaterialTheme.colorScheme.outlineVariant
                    // An empty enum list shows a blank selection and an empty menu.
                    val default = (item.enum.firstOrNull() ?: "")
                    // The first enum option is only displayed as the default. It is not written
                    // into values until the user picks an option.
                    val selected = values[item.key] ?: default
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(RADIUS_COMPACT.dp))
                            .border(BorderStroke(1.3.dp, bd), RoundedCornerShape(RADIUS_COMPACT.dp))
                            .clickable { expandedDD = true }
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                    ) {
                        Text(selected, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                        DropdownMenu(expandedDD, { expandedDD = false }) {
                            item.enum.forEach { opt ->
                                DropdownMenuItem(text = { Text(opt) }, onClick = { values[item.key] = opt; expandedDD = false })
                            }
                        }
                    }
                } else {
                    // Input field
                    val inputStyle = MaterialTheme.typography.bodyMedium
                    OutlinedTextField(
                        value = values[item.key] ?: "",
                        onValueChange = { values[item.key] = it },
                        textStyle = inputStyle,
                        singleLine = true,
                        placeholder = { Text(item.desc.ifBlank { if (item.required) "Required" else "Optional" }, style = inputStyle) },
                        visualTransformation = if (item.isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                        keyboardOptions = KeyboardOptions(keyboardType = if (item.isPassword) KeyboardType.Password else KeyboardType.Text),
                        shape = RoundedCornerShape(RADIUS_COMPACT.dp),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }

        // Cancel + confirm buttons, right-aligned
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = onCancel) { Text("Cancel") }
            Spacer(Modifier.width(8.dp))
            // Submits only the keys the user has typed into or picked. Untouched fields, including
            // dropdowns still showing their first option, are absent from the map.
            Button(onClick = { onSubmit(values.toMap()) }) { Text("Confirm") }
        }
    }
}
