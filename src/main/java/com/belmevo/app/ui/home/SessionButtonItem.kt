package com.belmevo.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.belmevo.app.ui.kimi.AntigravityViewModel
import org.json.JSONObject

// ★ 列表条目：每个 Antigravity 会话显示为一个文字按钮，点击打开该会话
class SessionButtonItem(private val items: List<*>, private val antigravityModel: AntigravityViewModel, private val onNavigateToChat: () -> Unit) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, byte: Int) {
        var byte = byte
        // If the caller gave no state for scope, it is compared now: 4 means changed, 2 means
        // unchanged.
        if (byte and 0x6 == 0) {
            byte = byte or if (composer.changed(scope)) 4 else 2
        }
        // The same check for index: 32 means changed, 16 means unchanged.
        if (byte and 0x30 == 0) {
            byte = byte or if (composer.changed(index)) 32 else 16
        }
        // When the flags under mask 0x93 equal 0x92, the inputs are unchanged and the body is
        // skipped unless bit 0x1 forces it.
        if (composer.shouldExecute(byte and 0x93 != 0x92, byte and 0x1)) {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    802480018,
                    byte,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Every item must be a JSONObject; anything else throws here.
            @Suppress("UNCHECKED_CAST") val session = items[index] as JSONObject
            composer.startReplaceGroup(739510972)
            // 所有 changed 调用都要执行（不可短路），再读取 remember 的值
            val invalid = composer.changedInstance(antigravityModel) or composer.changedInstance(session) or composer.changed(
                onNavigateToChat
            )
            var rememberedValue: Any? = composer.rememberedValue()
            // The opener is rebuilt when any input changed or nothing is cached yet, so a click
            // never uses a stale session.
            if (invalid || rememberedValue == androidx.compose.runtime.Composer.Companion.Empty
            ) {
                rememberedValue =
                    AntigravitySessionOpener(antigravityModel, session, onNavigateToChat)
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST") val antigravitySessionOpener = rememberedValue as () -> kotlin.Unit
            androidx.compose.material3.TextButton(
                antigravitySessionOpener,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                androidx.compose.runtime.internal.rememberComposableLambda(
                    -919120086,
                    true,
                    AntigravitySessionTitle(session),
                    composer,
                    0x36
                ),
                composer,
                0x30000000,
                0x1fe
            )
            // This closes the group opened by startReplaceGroup, and the two must stay paired.
            composer.endReplaceGroup()
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
