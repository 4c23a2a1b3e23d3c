/*
 * Returns true only when the uid's E2E preference and revision are both equal in the two
 * snapshots. A key that is absent from both counts as equal.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.Preferences

internal suspend fun policyUnchangedForUid(
    manager: PreferencesManager,
    uid: String,
    updated: Preferences,
    current: Preferences,
): Boolean =
    current[manager.e2ePrefKey(uid)] == updated[manager.e2ePrefKey(uid)] &&
        current[manager.e2eRevisionKey(uid)] == updated[manager.e2eRevisionKey(uid)]
