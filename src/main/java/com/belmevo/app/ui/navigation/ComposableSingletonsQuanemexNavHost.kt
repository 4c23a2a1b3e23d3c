package com.belmevo.app.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belmevo.app.util.L10n

/**
 * "완료" 텍스트 버튼 라벨.
 */
internal val doneButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = if (L10n.isZh()) "完成" else "Done")
}

/**
 * 알림에 대응하는 대화를 열 수 없을 때의 안내 문구.
 */
internal val notificationOpenFailedText: @Composable () -> Unit = {
    Text(
        text = if (L10n.isZh()) {
            "无法打开这条通知对应的会话。请确认当前账号和来源电脑。"
        } else {
            "Couldn't open this notification's conversation. Check the current account and source computer."
        },
    )
}

/**
 * 알림 대화 열기 실패 안내의 확인 버튼 라벨.
 */
internal val notificationOpenFailedConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(text = if (L10n.isZh()) "好" else "OK")
}

/**
 * 컴퓨터 포커스 열기 실패 안내 문구.
 */
internal val computerFocusOpenFailedText: @Composable () -> Unit = {
    Text(text = L10n.ComputerFocusHint.openFailed)
}

/**
 * 컴퓨터 포커스 열기 실패 안내의 확인 버튼 라벨.
 */
internal val computerFocusOpenFailedConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(text = if (L10n.isZh()) "好" else "OK")
}
