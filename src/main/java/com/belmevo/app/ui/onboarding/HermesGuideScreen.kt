/*
 * Renders a full-screen pairing guide: a header with a language toggle and close icon, three
 * numbered setup steps, a six-digit code field, and status rows. Typed input is filtered down to
 * at most six digits and, once all six are present, passed to the view model through bindWithCode.
 * The view model's state flow then drives the connecting, error and success rows, the field's
 * indicator color and the footer button. One screen-level copiedStep value is shared by every
 * StepRow, so only the most recently copied command shows a check mark. Both the close icon and
 * the success footer call the same onDismiss callback.
 */
package com.belmevo.app.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
fun HermesGuideScreen(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ConnectionGuideViewModel = hiltViewModel(),
) {
    // Observe L10n so the EN/中文 toggle recomposes this screen.
    val lang by L10n.languageFlow.collectAsState()
    // Each new PairState emission recomposes the screen, and the three values below are re-derived
    // from that same snapshot, so the status rows, the field colors and the footer always reflect
    // one state.
    val state by viewModel.state.collectAsState()
    val clipboard = LocalClipboardManager.current
    // Holds only the filtered digits, never raw input. It uses remember, not rememberSaveable, so
    // the code survives recomposition but starts empty again after the composition is recreated.
    var code by remember { mutableStateOf("") }
    // Stores the copied command text itself rather than a step number. StepRow compares it with
    // its own detail string, so the value must match the detail exactly. It starts null, meaning
    // no step shows a check, and stays set until a different command is copied.
    var copiedStep by remember { mutableStateOf<String?>(null) }
    val isConnecting = state is ConnectionGuideViewModel.PairState.Connecting
    val isSuccess = state is ConnectionGuideViewModel.PairState.Success
    val errorMsg = (state as? ConnectionGuideViewModel.PairState.Error)?.message

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(QuanemexColors.background),
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label names the language you would switch to, not the current one. A tap reads
            // isZh again at click time and sets the opposite code, so repeated taps alternate
            // between "en" and "zh".
            Text(
                text = if (L10n.isZh()) "EN" else "中文",
                color = QuanemexColors.textSecondary,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(QuanemexColors.surface)
                    .clickable { L10n.setLanguage(if (L10n.isZh()) "en" else "zh") }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
            // The weighted spacer takes all leftover width, which pushes the close icon to the far
            // right of the header.
            Spacer(Modifier.weight(1f))
            Icon(
                imageVector = LucideIcons.X,
                contentDescription = "Close",
                tint = QuanemexColors.textSecondary,
                modifier = Modifier
                    .size(20.dp)
                    .clickable { onDismiss() },
            )
        }

        // weight(1f) gives this scrolling area the height left over after the header and the
        // optional footer. That keeps the Done button pinned on screen instead of scrolling away.
        // Because padding comes after verticalScroll, it is applied inside the scrollable content.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(16.dp))

            // Title
            Icon(
                imageVector = LucideIcons.Server,
                contentDescription = null,
                tint = QuanemexColors.accent,
                modifier = Modifier.size(40.dp),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = L10n.hgTitle,
                color = QuanemexColors.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = L10n.hgSubtitle,
                color = QuanemexColors.textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 12.dp),
            )
            Spacer(Modifier.height(20.dp))

            // Steps
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The detail, the clipboard text and the copiedStep value all repeat the same
                // literal. If one of them changes without the others, the check mark no longer
                // appears for this step. After tapping copy here, copiedStep equals this string,
                // so step 1 shows a check while step 2 keeps its copy icon.
                StepRow(
                    number = 1,
                    title = L10n.hgStep1Title,
                    detail = "npm install -g belmevo-bridge",
                    copyable = true,
                    copiedStep = copiedStep,
                    onCopy = {
                        clipboard.setText(AnnotatedString("npm install -g belmevo-bridge"))
                        copiedStep = "npm install -g belmevo-bridge"
                    },
                )
                StepRow(
                    number = 2,
                    title = L10n.hgStep2Title,
                    detail = "belmevo-bridge login",
                    copyable = true,
                    copiedStep = copiedStep,
                    onCopy = {
                        clipboard.setText(AnnotatedString("belmevo-bridge login"))
                        copiedStep = "belmevo-bridge login"
                    },
                )
                // With a null detail, StepRow draws only the badge and title. The copy icon is
                // never shown, so the empty onCopy is never invoked.
                StepRow(
                    number = 3,
                    title = L10n.hgStep3Title,
                    detail = null,
                    copyable = false,
                    copiedStep = copiedStep,
                    onCopy = {},
                )
            }
            Spacer(Modifier.height(20.dp))

            // Code input — auto-submit at 6 digits.
            TextField(
                value = code,
                onValueChange = { value ->
                    val clean = value.filter { it.isDigit() }.take(6)
                    code = clean
                    if (clean.length == 6 && !isConnecting && !isSuccess) {
                        // Pasting "12-34 56 7" filters to "123456": the non-digits are dropped and
                        // take(6) discards the seventh digit. The length hits 6, so the code is
                        // submitted. The guard uses the flags from the last composition, so no
                        // submit happens while pairing is in progress or after success. After an
                        // error, editing the code back to six digits submits it again.
                        viewModel.bindWithCode(clean, true)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .clip(RoundedCornerShape(10.dp)),
                placeholder = ComposableSingletonsHermesGuideScreenKt.codePlaceholder,
                textStyle = TextStyle(
                    color = QuanemexColors.textPrimary,
                    fontSize = 18.sp,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center,
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedIndicatorColor = if (isSuccess) QuanemexColors.success else QuanemexColors.divider,
                    unfocusedIndicatorColor = if (isSuccess) QuanemexColors.success else QuanemexColors.divider,
                    focusedContainerColor = QuanemexColors.surface,
                    unfocusedContainerColor = QuanemexColors.surface,
                ),
            )
            Spacer(Modifier.height(12.dp))

            // Status
            if (isConnecting) {
                // Each status row depends only on its own flag. Which rows appear together is
                // decided entirely by the current PairState.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = QuanemexColors.accent,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = L10n.hgPairing,
                        color = QuanemexColors.textSecondary,
                        fontSize = 13.sp,
                    )
                }
            }
            // errorMsg is null whenever the state is not Error, so this row is skipped in every
            // other state.
            if (errorMsg != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = LucideIcons.TriangleAlert,
                        contentDescription = null,
                        tint = QuanemexColors.error,
                        modifier = Modifier.size(12.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = errorMsg,
                        color = QuanemexColors.error,
                        fontSize = 12.sp,
                    )
                }
            }
            // Success also turns the field's indicator line green and brings up the footer's Done
            // button.
            if (isSuccess) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = LucideIcons.CircleCheck,
                        contentDescription = null,
                        tint = QuanemexColors.success,
                        modifier = Modifier.size(14.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = L10n.hgPairedSuccess,
                        color = QuanemexColors.success,
                        fontSize = 14.sp,
                    )
                }
            }
            Spacer(Modifier.height(20.dp))

            // Info
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Both rows are static text from L10n and never react to the pairing state.
                InfoRow(icon = LucideIcons.Zap, text = L10n.hgInfoBolt)
                InfoRow(icon = LucideIcons.LockKeyhole, text = L10n.hgInfoLock)
            }
            Spacer(Modifier.height(40.dp))
        }

        // Footer: only shows Done on success.
        if (isSuccess) {
            // The footer sits outside the weighted scroll column, so it stays anchored at the
            // bottom. Its own height is subtracted from the space given to the scrolling area
            // above. Its tap target is the area after the outer padding, and the inner padding
            // only enlarges that area.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 24.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(QuanemexColors.accent)
                    .clickable { onDismiss() }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = L10n.hgDone,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Draws a numbered circular badge beside a title and an optional monospace command chip. The copy
 * icon appears only when both detail is non-null and copyable is true. The icon's look comes from
 * comparing the shared copiedStep with this row's detail, and the row keeps no state of its own.
 */
@Composable
private fun StepRow(
    number: Int,
    title: String,
    detail: String?,
    copyable: Boolean,
    copiedStep: String?,
    onCopy: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Number badge
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(QuanemexColors.accent),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = number.toString(),
                color = Color.White,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
        // Top alignment in the parent row keeps the badge level with the title even when a command
        // chip adds height below it.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = title, color = QuanemexColors.textPrimary, fontSize = 14.sp)
            if (detail != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = detail,
                        color = QuanemexColors.textSecondary,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(QuanemexColors.surface)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                    if (copyable) {
                        Spacer(Modifier.width(6.dp))
                        // Matching is by string equality. If two steps had identical detail text,
                        // copying either one would mark both as copied. A null copiedStep never
                        // equals a non-null detail, so nothing is marked before the first copy.
                        val isCopied = copiedStep == detail
                        Icon(
                            imageVector = if (isCopied) LucideIcons.Check else LucideIcons.Copy,
                            contentDescription = "Copy",
                            tint = if (isCopied) QuanemexColors.success else QuanemexColors.textTertiary,
                            modifier = Modifier
                                .size(14.dp)
                                .clickable { onCopy() },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a small tertiary-colored icon next to one line of muted explanatory text, with no click
 * handling.
 */
@Composable
private fun InfoRow(icon: ImageVector, text: String) {
    // Top alignment keeps the icon beside the first line when the text wraps onto several lines.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = QuanemexColors.textTertiary,
            modifier = Modifier.size(12.dp),
        )
        Text(text = text, color = QuanemexColors.textTertiary, fontSize = 11.sp)
    }
}
