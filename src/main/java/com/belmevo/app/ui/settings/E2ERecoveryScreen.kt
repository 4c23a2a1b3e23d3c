/*
 * Settings sub-page that shows the end-to-end recovery package as a grouped monospace code, copies
 * it to the clipboard and imports a replacement package from the clipboard. The exported string is
 * read once from E2EKeyStore into remembered state, reformatted for display whenever it changes,
 * and read again after a successful import so the code on screen follows the key store. Copy and
 * import outcomes are local Compose state, so they are lost when the screen leaves composition.
 * Import shows success or failure inline and calls onImported only when both the import and the
 * re-export succeed.
 */
package com.belmevo.app.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * onImported runs after a successful import, and onBack is shared by the scaffold and the bottom
 * button.
 */
@Composable
fun E2ERecoveryScreen(
    keyStore: E2EKeyStore,
    onImported: () -> Unit = {},
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    // Only ever set to true, so once a copy happens the label stays on the copied text while this
    // composition lives.
    var copied by remember { mutableStateOf(false) }
    // Message paired with a success flag; null hides the status line entirely.
    var importResult by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // If the export throws, the placeholder is shown and copied instead, and it is formatted like
    // a real code, e.g. its 20 characters give the single row "RECOVE RY-UNA VAILAB LE".
    var exportedCode by remember {
        mutableStateOf(
            runCatching { keyStore.exportRecoveryPackage() }
                .getOrElse { "RECOVERY-UNAVAILABLE" },
        )
    }
    // Blocks of six characters, four blocks per line
    val formattedCode = remember(exportedCode) {
        // Whitespace is stripped before chunking so an export that already holds spaces or line
        // breaks is not split twice; a 50-character code gives nine groups (eight of six, one of
        // two) in rows of four, four and one.
        exportedCode
            .filterNot(Char::isWhitespace)
            .chunked(6)
            .chunked(4)
            .joinToString("\n") { row -> row.joinToString(" ") }
    }
    // Recompose when the app language changes
    val lang by L10n.languageFlow.collectAsState()

    SubPageScaffold(L10n.e2eRecoveryTitle, onBack) {
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = QuanemexColors.surfaceLight),
            content = `ComposableSingletons$E2ERecoveryScreen`.descriptionCard)

        Spacer(Modifier.height(16.dp))
        Text(L10n.e2eRecoveryCode.uppercase(), fontSize = 11.sp, fontWeight = FontWeight.Medium,
            color = QuanemexColors.textTertiary, letterSpacing = 0.8.sp,
            modifier = Modifier.padding(bottom = 8.dp))

        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(QuanemexColors.background).padding(18.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                formattedCode,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
                color = QuanemexColors.textPrimary,
            )
        }

        Spacer(Modifier.height(12.dp))

        Button(
            onClick = {
                val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cb.setPrimaryClip(ClipData.newPlainText("Belmevo Recovery Code", exportedCode))
                copied = true
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = QuanemexColors.accent),
        ) {
            Icon(LucideIcons.Copy, null, Modifier.size(16.dp))
            Spacer(Modifier.width(8.dp))
            Text(
                if (copied) L10n.e2eRecoveryCopied else L10n.e2eRecoveryCopy,
                fontSize = 14.sp,
            )
        }

        Spacer(Modifier.height(16.dp))
        // Only the first clipboard item is used, and coerceToText turns non-text items into text
        // before import.
        Button(
            onClick = {
                val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val pasted = clipboard.primaryClip
                    ?.takeIf { it.itemCount > 0 }
                    ?.getItemAt(0)
                    ?.coerceToText(ctx)
                    ?.toString()
                val result = runCatching {
                    // An empty or missing clipboard is passed as an empty string, so that case
                    // goes through the same import call and its outcome picks the message.
                    keyStore.importRecoveryPackage(pasted ?: "")
                    // This runs inside the same runCatching, so if the re-export throws the screen
                    // reports a failed import even though the import call finished, and the old
                    // code stays displayed.
                    exportedCode = keyStore.exportRecoveryPackage()
                }
                result.onSuccess {
                    // The caller is told before the status message is set, both in the same click
                    // handler.
                    onImported()
                    importResult = L10n.e2eRecoveryImportSucceeded to true
                }.onFailure {
                    importResult = L10n.e2eRecoveryImportFailed to false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = QuanemexColors.surface),
            content = `ComposableSingletons$E2ERecoveryScreen`.importText,
        )
        importResult?.let { (message, ok) ->
            Spacer(Modifier.height(8.dp))
            // The flag from the pair picks the accent colour for success and the error colour for
            // failure.
            Text(message, fontSize = 12.sp, color = if (ok) QuanemexColors.accent else QuanemexColors.error)
        }

        Spacer(Modifier.height(16.dp))
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = QuanemexColors.textTertiary.copy(alpha = 0.08f)),
            content = `ComposableSingletons$E2ERecoveryScreen`.warningCard,
        )

        Spacer(Modifier.height(16.dp))
        Button(onClick = onBack, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = QuanemexColors.surface),
            content = `ComposableSingletons$E2ERecoveryScreen`.iHaveSavedText)
    }
}
