package com.belmevo.app.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.belmevo.app.util.L10n

/**
 * 강제 로그아웃 오버레이의 "다시 로그인" 버튼 라벨.
 */
internal val kickedReLoginButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = L10n.kickedReLogin,
        color = Color.White,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * 강제 로그아웃 오버레이의 두 번째 "다시 로그인" 버튼 라벨.
 */
internal val kickedReLoginAlternateButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = L10n.kickedReLogin,
        color = Color.White,
        fontWeight = FontWeight.Medium,
    )
}
