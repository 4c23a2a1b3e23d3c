/*
 * Moves the refresh status from Syncing to Success or Failure, based on the Boolean that work
 * returns, and then back to null. All timing uses the monotonic elapsedRealtime clock, so changes
 * to the wall clock do not affect it.
 */
package com.belmevo.app.ui.cc

import android.os.SystemClock

import androidx.compose.runtime.MutableState

import com.belmevo.app.ui.session.SessionListRefreshPolicy
import com.belmevo.app.ui.session.SessionListRefreshStatus

import kotlinx.coroutines.delay

/**
 * 同步耗时已达可见时长 → 保持 SYNCING，收到真实结果再跳 SUCCESS/FAILURE；
 * 否则补足 MIN 可见时长。结果展示 1s，再回到常态「刷新」按钮。
 */
internal suspend fun runRefresh(work: suspend () -> Boolean, refreshStatus: MutableState<SessionListRefreshStatus?>) {
    val startMs = SystemClock.elapsedRealtime()
    // The status is set before work starts, so Syncing shows for as long as the work is suspended.
    refreshStatus.value = SessionListRefreshStatus.Syncing
    val ok = work()
    val syncingLeftMs = SessionListRefreshPolicy.remainingSyncingMs(
        SystemClock.elapsedRealtime() - startMs,
    )
    // Kotlin's coroutine delay returns at once for a zero or negative value.
    delay(syncingLeftMs)
    refreshStatus.value =
        if (ok) SessionListRefreshStatus.Success else SessionListRefreshStatus.Failure
    delay(1000L)
    refreshStatus.value = null
}
