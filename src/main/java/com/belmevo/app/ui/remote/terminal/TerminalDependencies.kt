/*
 * Hilt view model that carries the remote control API and the account subscription store, exposed
 * as public properties.
 */
package com.belmevo.app.ui.remote.terminal

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.ui.remote.RemoteControlApi
import javax.inject.Inject

@HiltViewModel
class TerminalDependencies @Inject constructor(
    val api: RemoteControlApi,
    val accounts: AccountSubscriptionStore,
) : ViewModel()
