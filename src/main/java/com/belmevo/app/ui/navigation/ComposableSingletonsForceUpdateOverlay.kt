package com.belmevo.app.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * 강제 업데이트 오버레이의 "나중에" 텍스트 버튼 라벨.
 */
internal val forceUpdateLaterLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = L10n.forceUpdateLater,
        color = QuanemexColors.textSecondary,
    )
}
