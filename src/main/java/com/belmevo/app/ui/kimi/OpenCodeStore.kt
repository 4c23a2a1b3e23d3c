/*
 * Supplies the OpenCode store by passing every injected dependency unchanged to KimiStore, with
 * the engine fixed to OPENCODE. All of its behaviour comes from KimiStore, and the Singleton scope
 * shares one instance per injector.
 */
package com.belmevo.app.ui.kimi

import android.content.Context
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.ui.cc.AgentDisplayMode
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class OpenCodeStore @Inject constructor(
    api: QuanemexCloudAPI,
    accounts: AccountSubscriptionStore,
    pending: E2EPendingSendStore,
    devices: AgentWorkDeviceStore,
    display: AgentDisplayMode,
    @ApplicationContext context: Context
) : KimiStore(api, accounts, pending, devices, display, context, ManagedAgentEngine.OPENCODE)
