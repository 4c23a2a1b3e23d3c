/*
 * Draws a full-screen update prompt in Compose from an AppVersionGate.Prompt: logo, title,
 * optional body, an optional card of items, a store button and an optional footer. The button
 * sends an ACTION_VIEW intent for storeUrl. The canDismiss flag picks between two modes: a top-end
 * skip button that calls onDismiss, or no skip button plus a pointer handler that keeps awaiting
 * input. Empty text fields in the prompt are left out of the layout rather than drawn blank.
 */
package com.belmevo.app.ui.navigation

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.data.remote.AppVersionGate
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * 強制更新覆蓋層，蓋住整個畫面。
 * [canDismiss] 為 true 時右上顯示收起按鈕，點一下呼叫 [onDismiss]；
 * false 時沒有收起按鈕，並吃掉所有觸控。
 */
@Composable
fun ForceUpdateOverlay(
    storeUrl: String,
    prompt: AppVersionGate.Prompt,
    canDismiss: Boolean,
    onDismiss: () -> Unit,
) {
    L10n.languageFlow.collectAsState()
    val context = LocalContext.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(QuanemexColors.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            // 強制更新：吃掉所有觸控，底下畫面看得到也點不到。
            .pointerInput(Unit) {
                if (!canDismiss) {
                    awaitPointerEventScope {
                        // The loop has no exit of its own; each pass suspends until the next
                        // pointer event, and it ends only when the pointerInput coroutine is
                        // cancelled as the overlay leaves composition.
                        while (true) awaitPointerEvent()
                    }
                }
            },
    ) {
        // 可收起時，右上角顯示收起按鈕。
        if (canDismiss) {
            // The Box places this button at the top end while the Column below fills the width, so
            // the two overlap in the Box's space.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 8.dp, end = 8.dp),
            ) { Text(L10n.nowSkip, color = QuanemexColors.textSecondary) }
        }
        // The 72dp top padding starts the content below the skip button's area, whether or not the
        // button is shown.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(top = 72.dp),
        ) {
            Image(
                painter = painterResource(com.belmevo.app.R.drawable.belmevo_logo),
                contentDescription = "Quanemex",
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(14.dp)),
            )
            Text(
                text = prompt.title,
                color = QuanemexColors.textPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 18.dp),
            )
            // The Text is left out when body is empty, so its 8dp top padding does not add a gap
            // either.
            if (prompt.body.isNotEmpty()) {
                Text(
                    text = prompt.body,
                    color = QuanemexColors.textSecondary,
                    fontSize = 15.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            if (prompt.items.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .padding(top = 20.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .border(0.5.dp, QuanemexColors.divider, RoundedCornerShape(16.dp))
                        .padding(14.dp),
                ) {
                    // Only items after the first get 10dp of top padding, so spacing falls between
                    // items; three items give two 10dp gaps, and the card's own 14dp padding
                    // frames them.
                    prompt.items.forEachIndexed { idx, item ->
                        Text(
                            text = item,
                            color = QuanemexColors.textPrimary,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(top = if (idx == 0) 0.dp else 10.dp),
                        )
                    }
                }
            }
            Button(
                onClick = {
                    try {
                        // Uri.parse plus ACTION_VIEW hands the link to whichever app resolves it;
                        // any Throwable, such as no matching activity, is swallowed, so the press
                        // then does nothing and the overlay stays.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)))
                    } catch (_: Throwable) {}
                },
                colors = ButtonDefaults.buttonColors(containerColor = QuanemexColors.accent),
                shape = RoundedCornerShape(22.dp),
                modifier = Modifier.fillMaxWidth().padding(top = 22.dp),
            ) { Text(prompt.cta.ifEmpty { L10n.forceUpdateNow }) }
            // The footer shows only when non-empty and is centred under the full-width button; the
            // button label itself falls back to L10n.forceUpdateNow when cta is empty.
            if (prompt.footer.isNotEmpty()) {
                Text(
                    text = prompt.footer,
                    color = QuanemexColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 14.dp),
                )
            }
        }
    }
}
