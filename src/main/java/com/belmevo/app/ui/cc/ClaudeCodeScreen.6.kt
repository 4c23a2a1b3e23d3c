package com.belmevo.app.ui.cc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors

/**
 * A tinted block showing a monospace tag and, if present, a scrollable body
 * limited to 12 lines.
 */
@Composable
private fun Tagged(tag: String, body: String, color: Color) {
    // Clip is applied before background so the 8% alpha tint follows the rounded corners. Padding
    // comes last, so it insets the content inside the tint rather than the tint itself.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.08f))
            .padding(8.dp)
    ) {
        Text(tag, color = color, fontSize = 10.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
        // An empty body drops both the spacer and the body text, leaving only the tag.
        if (body.isNotEmpty()) {
            Spacer(Modifier.height(3.dp))
            // Body text is capped at 12 lines.
            Text(
                body, color = QuanemexColors.textSecondary, fontSize = 11.sp,
                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                maxLines = 12,
                modifier = Modifier.verticalScroll(rememberScrollState())
            )
        }
    }
}
