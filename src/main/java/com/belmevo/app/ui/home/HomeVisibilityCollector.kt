/*
 * Collects a stream of Unit events and writes into a caller-owned state; it only ever sets the
 * prompt flag to true.
 */
package com.belmevo.app.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

// 每次收到事件时，仅在页面当前可见的情况下显示绑定提示
internal class HomeVisibilityCollector(private val visibleNow: State<Boolean>, private val showBindPrompt: MutableState<Boolean>) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Events that arrive while hidden are dropped, not queued.
        if (!visibleNow.value) return
        showBindPrompt.value = true
    }
}
