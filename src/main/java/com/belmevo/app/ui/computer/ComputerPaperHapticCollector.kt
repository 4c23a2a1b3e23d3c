/*
 * Collects string values from a flow. For each one it plays a light haptic tick, then withdraws
 * the matching control entry from PushNotificationStore for the view model's current account.
 */
package com.belmevo.app.ui.computer

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.belmevo.app.service.PushNotificationStore
import kotlinx.coroutines.flow.FlowCollector

private class ComputerPaperHapticCollector(
    private val haptics: HapticFeedback,
    private val context: Context,
    private val viewModel: ComputerViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // The account is read again at every emission, so an account switch between emissions
        // takes effect.
        PushNotificationStore.withdrawControl(context, viewModel.currentAccount(), value)
    }
}
