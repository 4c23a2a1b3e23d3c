/*
 * Shows quoted text in a one-row bar, with an accent stripe on the left and a close button that
 * calls onDismiss.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.theme.QuanemexColors

/**
 * Holds no state: the close button only invokes onDismiss, so hiding the bar is up to the caller.
 */
@Composable
fun QuotePreviewBar(
    quote: String,
    onDismiss: () -> Unit,
) {
    // Children are centred vertically, so the stripe, text and button line up.
    Row(
        modifier = Modifier.fillMaxWidth().background(QuanemexColors.surface)
            .padding(start = 14.dp, end = 14.dp, top = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 3 by 28 dp rounded stripe in the brand colour marks the text as a quote.
        Box(
            modifier = Modifier.width(3.dp).height(28.dp)
                .clip(RoundedCornerShape(1.5.dp))
                .background(QuanemexColors.brand),
        )
        // weight(1f) gives the text the width left after the stripe and button, and text past two
        // lines ends in an ellipsis.
        Text(
            quote,
            modifier = Modifier.weight(1f).padding(start = 8.dp),
            color = QuanemexColors.textSecondary, fontSize = 14.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        IconButton(onClick = onDismiss, modifier = Modifier.size(30.dp)) {
            // Accessibility services read this content description for the close button.
            Icon(Icons.Default.Close, contentDescription = "取消引用", tint = QuanemexColors.textMuted, modifier = Modifier.size(16.dp))
        }
    }
}
