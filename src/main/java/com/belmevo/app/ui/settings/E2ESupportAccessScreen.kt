/*
 * Builds a settings screen where the user grants support access by typing an identifier, and where
 * they can see and revoke the grants that already exist. The screen collects four flows from the
 * view model into Compose state. It loads grants once on entry, then calls grantAccess or
 * revokeGrant, and every call passes the same "cc" argument. The error and success banners mirror
 * whatever the view model currently holds, and typing clears both. The loading flag disables the
 * grant button and swaps its icon for a spinner; it also shows a centred spinner while no grants
 * are loaded. Each grant is drawn by SupportGrantRow, which shortens long session ids.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

// MARK: - E2E Support Access Screen

@Composable
fun E2ESupportAccessScreen(
    onBack: () -> Unit,
    viewModel: E2ESupportAccessViewModel = hiltViewModel()
) {
    // Each flow is collected as Compose state, so any new value from the view model triggers a
    // recomposition of the screen.
    val grants by viewModel.grants.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val successMessage by viewModel.successMessage.collectAsState()
    // The typed text lives only in this composable: remember keeps it across recompositions, but
    // it is lost when the screen leaves composition or on a configuration change.
    var inputText by remember { mutableStateOf("") }

    // Recompose when the app language changes
    val langRefresh = L10n.languageFlow.collectAsState()

    // Keyed on Unit, this effect runs once when the screen enters composition rather than on every
    // recomposition, so grants load once per visit.
    LaunchedEffect(Unit) { viewModel.loadGrants("cc") }

    SubPageScaffold(
        title = L10n.e2eSupportTitle,
        onBack = onBack
    ) {
        // Description
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = QuanemexColors.surfaceLight),
            content = supportAccessCardContent,
        )
        Spacer(Modifier.height(16.dp))

        // Error
        if (error != null) {
            // This shows only while an error is present; the elvis fallback below only satisfies
            // the compiler, because a delegated property cannot be smart-cast after the null
            // check.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = QuanemexColors.error.copy(alpha = 0.08f))
            ) {
                Text(error ?: "", modifier = Modifier.padding(12.dp), color = QuanemexColors.error, fontSize = 13.sp)
            }
            Spacer(Modifier.height(8.dp))
        }

        // Success
        if (successMessage != null) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = QuanemexColors.success.copy(alpha = 0.08f))
            ) {
                Text(successMessage ?: "", modifier = Modifier.padding(12.dp), color = QuanemexColors.success, fontSize = 13.sp)
            }
            Spacer(Modifier.height(8.dp))
        }

        // Grant form
        Text(L10n.e2eSupportGrant.uppercase(), color = QuanemexColors.textTertiary, fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.8.sp, modifier = Modifier.padding(bottom = 8.dp))
        // Clearing messages on every keystroke makes a stale error or success banner disappear as
        // soon as the user edits the input.
        OutlinedTextField(
            value = inputText,
            onValueChange = { inputText = it; viewModel.clearMessages() },
            modifier = Modifier.fillMaxWidth(),
            placeholder = sessionIdHintContent,
            singleLine = true
        )
        Spacer(Modifier.height(8.dp))
        // The click handler repeats the blank check as a guard and sends the trimmed text, so "
        // abc " grants "abc".
        Button(
            onClick = { if (inputText.isNotBlank()) viewModel.grantAccess(inputText.trim(), "cc") },
            modifier = Modifier.fillMaxWidth(),
            enabled = inputText.isNotBlank() && !isLoading,
            colors = ButtonDefaults.buttonColors(containerColor = QuanemexColors.accent)
        ) {
            // While any request is running, the spinner takes the icon's place and the button is
            // already disabled through its enabled condition.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = QuanemexColors.surfaceLight, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            } else {
                Icon(LucideIcons.headset, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(8.dp))
            }
            Text(L10n.e2eSupportGrant, fontSize = 14.sp)
        }
        Spacer(Modifier.height(20.dp))

        // Active grants
        Text(L10n.e2eSupportActiveGrants.uppercase(), color = QuanemexColors.textTertiary, fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.8.sp, modifier = Modifier.padding(bottom = 8.dp))

        // The empty-state text needs both no grants and no loading; during a first load with no
        // grants, the spinner block below shows instead, and while grants exist the list stays
        // visible during reloads.
        if (grants.isEmpty() && !isLoading) {
            Text(L10n.e2eSupportNoGrants, color = QuanemexColors.textTertiary, fontSize = 14.sp, modifier = Modifier.padding(vertical = 8.dp))
        } else {
            for (grant in grants) {
                // Each revoke lambda captures its own grant's id, so a tap revokes only that row.
                SupportGrantRow(grant = grant, onRevoke = { viewModel.revokeGrant(grant.id, "cc") })
                Spacer(Modifier.height(8.dp))
            }
        }

        if (isLoading && grants.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = QuanemexColors.accent)
            }
        }
    }
}

@Composable
private fun SupportGrantRow(grant: SupportGrant, onRevoke: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = QuanemexColors.surfaceLight)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // For example, a 40-character id shows its first 28 characters plus "…", while a
                // 28-character id shows in full with no ellipsis.
                val shortId = grant.sessionId.take(28) + if (grant.sessionId.length > 28) "…" else ""
                Text(shortId, color = QuanemexColors.textPrimary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                // The expiry label is a fixed localized string and is not computed from any field
                // of the grant.
                Text(L10n.e2eSupportExpiresIn, color = QuanemexColors.textTertiary, fontSize = 11.sp)
            }
            TextButton(onClick = onRevoke, content = revokeGrantButtonContent)
        }
    }
}
