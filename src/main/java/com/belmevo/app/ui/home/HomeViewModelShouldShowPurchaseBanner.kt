/*
 * Shows the purchase banner only to a logged-in user whose loaded device list is empty.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.data.model.DeviceInfo

private suspend fun HomeViewModel.shouldShowPurchaseBanner(
    loggedIn: Boolean,
    devicesLoaded: Boolean,
    devices: List<DeviceInfo>,
): Boolean = loggedIn && devicesLoaded && devices.isEmpty()
