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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors
import org.json.JSONArray
import org.json.JSONObject

// Form row for an MCP input request. It builds one text field per required property of the
// requested JSON schema and offers submit and deny actions.
@Composable
private fun CodexMcpFormRow(
    params: JSONObject,
    submitting: Boolean,
    onSubmit: (Map<String, String>) -> Unit,
    onDeny: () -> Unit,
) {
    val schema = params.optJSONObject("requestedSchema") ?: JSONObject()
    val properties = schema.optJSONObject("properties") ?: JSONObject()
    val required = schema.optJSONArray("required") ?: JSONArray()
    // The list is keyed on the serialized schema, so a schema with the same content keeps its
    // fields and typed values across recompositions, while a different schema rebuilds both. Only
    // required properties get a field. With no required entries, submit is enabled at once and
    // sends an empty map.
    val fields = remember(schema.toString()) {
        (0 until required.length()).map { required.optString(it) }
    }
    val values = remember(schema.toString()) { mutableStateMapOf<String, String>() }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(10.dp)).background(QuanemexColors.accent.copy(alpha = 0.08f)).padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(params.optString("message", "Codex requests input"), color = QuanemexColors.textPrimary, fontSize = 14.sp)
        for (key in fields) {
            // A required key with no entry in properties still gets a plain text field, labelled
            // by the key itself.
            val field = properties.optJSONObject(key) ?: JSONObject()
            val fType = field.optString("type", "string")
            // Both number and integer use the decimal keyboard, but the typed text is not checked
            // against the type.
            val kvt = when (fType) {
                "number", "integer" -> KeyboardType.Decimal
                else -> KeyboardType.Text
            }
            val isPassword = field.optString("format") == "password"
            OutlinedTextField(
                value = values[key] ?: "",
                onValueChange = { values[key] = it },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                enabled = !submitting,
                label = { Text(field.optString("title", key)) },
                visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(keyboardType = kvt),
                singleLine = true,
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Submitting is only possible once every required field has a non-blank value.
            val canSubmit = !submitting && fields.all { !values[it].isNullOrBlank() }
            // toMap copies the state map, so later edits cannot change what was submitted. Every
            // value is sent as a string, numbers included.
            Button(onClick = { onSubmit(values.toMap()) }, enabled = canSubmit) {
                Text("Submit", softWrap = false, maxLines = 1)
            }
            OutlinedButton(onClick = onDeny, enabled = !submitting) { Text("Deny", softWrap = false, maxLines = 1) }
        }
    }
}
