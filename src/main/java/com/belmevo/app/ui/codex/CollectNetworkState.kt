/*
 * Collects PhoneNetworkReachability's online flow for the app context into a
 * NetworkStateCollector.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.util.PhoneNetworkReachability

internal suspend fun CodexSessionViewModel.collectNetworkState() { PhoneNetworkReachability.online(appContext).collect(NetworkStateCollector(this)) }
