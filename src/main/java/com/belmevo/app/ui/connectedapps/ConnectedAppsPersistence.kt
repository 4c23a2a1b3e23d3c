/*
 * Stores each owner's last snapshot and pending authorization; savePending relies on the value's
 * own owner field.
 */
package com.belmevo.app.ui.connectedapps

import org.json.JSONException

internal interface ConnectedAppsPersistence {
    fun snapshot(owner: String): ConnectedAppsSnapshot?
    @Throws(JSONException::class)
    fun saveSnapshot(owner: String, value: ConnectedAppsSnapshot)
    fun pending(owner: String): ConnectedAppsPendingAuthorization?
    fun savePending(value: ConnectedAppsPendingAuthorization?)
    fun clear()
}
