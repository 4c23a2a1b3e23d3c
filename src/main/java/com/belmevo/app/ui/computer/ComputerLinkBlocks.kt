/*
 * Renders one computer-link block from a ComputerLinkBlockContent: its lines in a rounded tinted
 * column, then its buttons underneath. ComputerLinkBlock lays out the block and hands each line to
 * BlockLine and each button to BlockButton, which sends the button's key back through onButton.
 * Callers pass rememberReduceMotion() as reduceMotion, which keeps only the fade and drops the
 * slide from every enter animation.
 */
package com.belmevo.app.ui.computer

import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.ui.theme.QuanemexColors

/// 电脑块版式：逐行渲染文本行，底部渲染按钮。
/// 入场用 fadeIn + slideInVertically（减弱动态时仅 fadeIn）；首次出现时从不可见开始。
/// 前两个按钮为 approve/reject 时并排显示，busy 按钮显示进度并禁用。
@Composable
fun ComputerLinkBlock(
    content: ComputerLinkBlockContent,
    firstAppearance: Boolean,
    reduceMotion: Boolean,
    onButton: (String) -> Unit,
) {
    // With firstAppearance false, the state starts visible, so nothing animates. With true, it
    // starts hidden and the target of true runs the enter once. remember keeps the state across
    // recompositions, so later content updates never replay the animation.
    val alreadyVisible = remember { MutableTransitionState(!firstAppearance).apply { targetState = true } }
    // 首次组合时已有的行 key；之后新出现的 step 行单独做入场动画。
    val existingLineKeys = remember { content.lines.map { it.key }.toSet() }
    // The slide starts one eighth of the block's height below its final position; the fade and the
    // slide both run over 420ms.
    AnimatedVisibility(
        visibleState = alreadyVisible,
        enter = if (reduceMotion) fadeIn(tween(420))
        else fadeIn(tween(420)) + slideInVertically(tween(420)) { it / 8 },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .background(
                    QuanemexColors.textPrimary.copy(alpha = 0.04f),
                    RoundedCornerShape(14.dp),
                )
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for (line in content.lines) {
                // key ties each line's remembered state to its own key, so a line's entry
                // animation stays with that line when lines are added or reordered.
                key(line.key) {
                    // existingLineKeys is remembered without keys, so it keeps the first snapshot
                    // for the life of this block. Only step lines added after that animate in; new
                    // lines of other styles just appear.
                    if (line.style == "step" && existingLineKeys.contains(line.key).not()) {
                        // 新出现的 step 行单独 AnimatedVisibility 入场（淡入 + 上滑，300ms）
                        val lineVisible = remember { MutableTransitionState(false).apply { targetState = true } }
                        AnimatedVisibility(
                            visibleState = lineVisible,
                            enter = if (reduceMotion) fadeIn(tween(300))
                            else fadeIn(tween(300)) + slideInVertically(tween(300)) { it / 2 },
                        ) {
                            BlockLine(line)
                        }
                    } else {
                        BlockLine(line)
                    }
                }
            }

            // 底部按钮区：前两个按钮恰为 approve、reject 时并排显示；
            // 其它按钮按输入顺序堆叠。
            val hasApproveReject = content.buttons.take(2).map { it.key } == listOf("approve", "reject")
            // Keys [approve, reject, cancel] give a two-button row with cancel full width below
            // it. Keys [reject, approve] fail the ordered comparison, so all buttons stack.
            if (hasApproveReject) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (b in content.buttons.take(2)) {
                        // weight(1f) on both buttons splits the row width evenly between them.
                        key(b.key) { BlockButton(b, Modifier.weight(1f), onButton) }
                    }
                }
            }
            // 其它按钮（去除已经并排显示的 approve/reject）
            val rest = if (hasApproveReject) content.buttons.drop(2) else content.buttons
            for (b in rest) {
                key(b.key) { BlockButton(b, Modifier.fillMaxWidth(), onButton) }
            }
        }
    }
}

@Composable
private fun BlockLine(line: ComputerLinkBlockContent.Line) {
    // Any unlisted style falls through to 12sp primary text. A null weight passes no explicit
    // weight to ReadingText.
    val (size, weight, color) = when (line.style) {
        "title" -> Triple(15.sp, FontWeight.SemiBold, QuanemexColors.textPrimary)
        "body"  -> Triple(14.sp, null, QuanemexColors.textPrimary)
        "meta"  -> Triple(12.sp, null, QuanemexColors.textSecondary)
        "step"  -> Triple(12.sp, null, QuanemexColors.textSecondary)
        "card"  -> Triple(14.sp, null, QuanemexColors.textPrimary)
        "status" -> Triple(13.sp, FontWeight.Medium, QuanemexColors.accent)
        "warning" -> Triple(12.sp, null, QuanemexColors.error)
        else    -> Triple(12.sp, null, QuanemexColors.textPrimary)
    }
    // Every style renders through ReadingText; only size, weight and colour change between them.
    ReadingText(text = line.text, color = color, fontSize = size, fontWeight = weight)
}

@Composable
private fun BlockButton(
    button: ComputerLinkBlockContent.Button,
    modifier: Modifier,
    onButton: (String) -> Unit,
) {
    // 按钮最小高度 40dp；busy 时禁用并显示进度
    val disabled = !button.enabled || button.busy
    // The background alpha depends only on enabled, so a busy button that is still enabled keeps
    // the stronger tint while it is disabled.
    TextButton(
        onClick = { onButton(button.key) },
        modifier = modifier
            .heightIn(min = 40.dp)
            .background(
                QuanemexColors.textPrimary.copy(alpha = if (button.enabled) 0.06f else 0.03f),
                RoundedCornerShape(10.dp),
            )
            .semantics { contentDescription = button.title },
        enabled = !disabled,
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (button.busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = QuanemexColors.textSecondary,
                    strokeWidth = 2.dp,
                )
            } else {
                ReadingText(
                    text = button.title,
                    color = if (button.destructive) QuanemexColors.error else QuanemexColors.accent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

@Composable
fun rememberReduceMotion(): Boolean {
    val context = LocalContext.current
    // The setting is read once per context. A change made while this stays composed is not seen
    // until the context changes. When the setting is missing, the default of 1f counts as motion
    // on.
    return remember(context) {
        // 读系统设置 animator_duration_scale，0 即动效关闭。
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
}
