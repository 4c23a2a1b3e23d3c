/*
 * Supplies a KimiStore bound to ManagedAgentEngine.ANTIGRAVITY, forwarding each injected
 * dependency in the order the KimiStore constructor takes them.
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

/**
 * Singleton scope gives every injection site, AntigravityViewModel included, this one shared
 * store.
 */
@Singleton
class AntigravityStore @Inject constructor(
    api: QuanemexCloudAPI,
    accounts: AccountSubscriptionStore,
    pending: E2EPendingSendStore,
    devices: AgentWorkDeviceStore,
    display: AgentDisplayMode,
    @ApplicationContext context: Context
) : KimiStore(
    api,
    accounts,
    pending,
    devices,
    display,
    context,
    ManagedAgentEngine.ANTIGRAVITY
)
