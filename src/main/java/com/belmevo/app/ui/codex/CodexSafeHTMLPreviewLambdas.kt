/*
 * Supplies a lazy-list item body showing a note that a source preview was cut short.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belmevo.app.util.L10n

internal val codexSafeHtmlPreviewLambda: @Composable LazyItemScope.() -> Unit = {
    Text(
        if (L10n.isZh()) "源码预览已截断；完整内容可在电脑上查看。"
        else "Source preview truncated; view the complete file on your computer."
    )
}
