/*
 * Draws a full-width, one-line bar that shows the given text with its whitespace collapsed, an
 * optional prefix before it and a small locate icon at the end. The whole row is the click target
 * and passes taps to onClick. The caller supplies all colours, and the row's accessibility
 * description is a fixed localized label rather than the text itself.
 */
package com.belmevo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.util.L10n

@Composable
fun AgentStickyUserBar(
    text: String,
    background: Color,
    foreground: Color,
    dim: Color,
    prefix: String? = null,
    prefixColor: Color = foreground,
    onClick: () -> Unit,
) {
    // Collapse runs of whitespace into single spaces
    val collapsed = text.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
    // The row's content description is this localized label, so it does not change with the text.
    val a11yLabel = L10n.grokLocateMessage
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .clickable(onClick = onClick)
            .semantics { contentDescription = a11yLabel }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null or empty prefix renders nothing, not even the spacer, so the text then starts
        // right at the row padding.
        if (!prefix.isNullOrEmpty()) {
            Text(
                text = prefix,
                color = prefixColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
            )
            Spacer(Modifier.size(8.dp))
        }
        // Weight 1f gives the text all the width left over, which keeps the icon pinned at the
        // right end; long text is cut to one line with an ellipsis, and input such as "a\n   b"
        // shows as "a b".
        Text(
            text = collapsed,
            modifier = Modifier.weight(1f),
            color = foreground,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            letterSpacing = 0.sp,
            lineHeight = 15.sp,
        )
        // The icon has a null description because it is only decorative next to the row's label.
        Icon(
            imageVector = LucideIcons.Locate,
            contentDescription = null,
            modifier = Modifier.size(11.dp),
            tint = dim,
        )
    }
}
