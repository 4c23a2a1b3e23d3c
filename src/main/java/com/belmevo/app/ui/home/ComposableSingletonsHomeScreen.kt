package com.belmevo.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.components.FramedBrandChip
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Composable lambdas used by HomeScreen, each held once as a singleton.
 */
internal object ComposableSingletonsHomeScreen {

    /** Framed brand chip. */
    val framedBrandChip: @Composable () -> Unit =
        @Composable { FramedBrandChip() }

    /** Vertical spacer item in LazyColumn (8dp). */
    val itemSpacer8: @Composable LazyItemScope.() -> Unit = @Composable {
        // The same 8dp spacer as secondItemSpacer8. The two values are separate lambdas with
        // identical output.
        Spacer(modifier = Modifier.height(8.dp))
    }

    /** Second vertical spacer item in LazyColumn (8dp). */
    val secondItemSpacer8: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(modifier = Modifier.height(8.dp))
    }

    /** "Current session" label text. */
    val currentSessionLabel: @Composable () -> Unit = @Composable {
        // maxLines = 1 keeps the label to a single line. Longer translations are clipped, not
        // wrapped.
        Text(
            text = L10n.ccCurrentSession,
            color = QuanemexColors.accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
        )
    }

    /** Vertical spacer item in LazyColumn (10dp). */
    val itemSpacer10: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(modifier = Modifier.height(10.dp))
    }

    /** TextButton label: "Pi". */
    val piButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text("Pi") }

    /** TextButton label: "OpenCode". */
    val openCodeButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text("OpenCode") }

    /** TextButton label: "Antigravity". */
    val antigravityButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text("Antigravity") }

    /** TextButton label: "DeepSeek Harness". */
    val deepSeekButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text("DeepSeek Harness") }

    /** TextButton label: "Kimi Code". */
    val kimiCodeButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text("Kimi Code") }

    /** TextButton label: "Refresh conversations". */
    val refreshButtonText: @Composable RowScope.() -> Unit =
        @Composable {
            // isZh() is read inside the lambda, so the language is checked on every composition
            // rather than once when this object is created. Any other locale gets the English
            // text.
            Text(if (L10n.isZh()) "刷新会话" else "Refresh conversations")
        }

    /** Hint text shown when some computer sessions are unavailable. */
    val partialUnavailableItem: @Composable LazyItemScope.() -> Unit = @Composable {
        // Same per-composition language check as the refresh label. Only Chinese and English are
        // covered here.
        Text(
            if (L10n.isZh()) "部分电脑会话暂不可用"
            else "Some computer sessions are unavailable"
        )
    }

    /** Placeholder box shown when there is no recent activity. */
    val noRecentActivityBox: @Composable LazyItemScope.() -> Unit = @Composable {
        // clip comes before background so the surface color is painted inside the rounded 12dp
        // shape. Swapping the two would draw square corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(QuanemexColors.surface),
            contentAlignment = Alignment.Center
        ) {
            // Language is chosen at composition time, like the other hardcoded strings in this
            // object.
            Text(
                text = if (L10n.isZh()) "暂无记录" else "No recent activity",
                color = QuanemexColors.textTertiary,
                fontSize = 14.sp
            )
        }
    }

    /** Vertical spacer item in LazyColumn (16dp). */
    val itemSpacer16: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(modifier = Modifier.height(16.dp))
    }

    /** Title for the bind prompt dialog. */
    val bindPromptTitleText: @Composable () -> Unit =
        @Composable { Text(L10n.bindPromptTitle) }

    /** Message body for the bind prompt dialog. */
    val bindPromptMessageText: @Composable () -> Unit =
        @Composable { Text(L10n.bindPromptMessage) }

    /** Confirm button label for the bind prompt dialog. */
    val bindPromptGoSwitchText: @Composable RowScope.() -> Unit =
        @Composable { Text(L10n.bindPromptGoSwitch) }

    /** Dismiss button label for the bind prompt dialog. */
    val bindPromptCancelText: @Composable RowScope.() -> Unit =
        @Composable { Text(L10n.bindPromptCancel) }

    /** "Done" button label. */
    val deviceDoneText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = L10n.deviceDone,
            color = QuanemexColors.accent,
            fontSize = 15.sp
        )
    }

    /** Circle-help icon + "How to connect" label row. */
    val howToConnectRow: @Composable () -> Unit = @Composable {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The icon is decorative; the "How to connect" text beside it carries the meaning, so
            // contentDescription is null.
            Icon(
                LucideIcons.CircleHelp,
                contentDescription = null,
                modifier = Modifier.size(11.dp),
                tint = CardDark
            )
            // A 6dp gap separates the 11dp icon from the label.
            Spacer(Modifier.width(6.dp))
            // Hardcoded Chinese/English pair instead of an L10n property, chosen on each
            // composition.
            Text(
                text = if (L10n.isZh()) "如何连接" else "How to connect",
                color = CardDark,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    /** "I have one" label inside the hardware banner. */
    val hardwareBannerIHaveOneText: @Composable () -> Unit = @Composable {
        // The same 14dp/8dp padding and 13sp SemiBold as hardwareBannerBuyNowRow, so the two
        // banner labels match in size.
        Text(
            text = L10n.hardwareBannerIHaveOne,
            color = CardDark,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
        )
    }

    /** "Buy now" text + arrow icon row inside the hardware banner. */
    val hardwareBannerBuyNowRow: @Composable () -> Unit = @Composable {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = L10n.hardwareBannerBuyNow,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The same 6dp icon gap as howToConnectRow, keeping the banner rows consistent.
            Spacer(Modifier.width(6.dp))
            // Decorative arrow with no contentDescription, since the "Buy now" text already states
            // the action.
            Icon(
                LucideIcons.AutoMirrored.arrowRight,
                contentDescription = null,
                modifier = Modifier.size(11.dp),
                tint = Color.White
            )
        }
    }
}
