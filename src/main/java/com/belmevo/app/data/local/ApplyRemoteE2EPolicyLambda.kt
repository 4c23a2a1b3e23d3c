/*
 * Wraps one DataStore edit step as a function object that holds the manager, uid, revision,
 * enabled flag and previous value, then hands them and the preferences to the manager's
 * policy-apply routine.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import kotlin.jvm.internal.Ref

class ApplyRemoteE2EPolicyLambda(
    private val `$manager`: PreferencesManager,
    private val `$uid`: String,
    private val `$revision`: Int,
    private val `$enabled`: Boolean,
    private val `$previous`: Boolean?,
    private val `$changed`: Ref.BooleanRef
) : Function1<MutablePreferences, Any?> {
    override fun invoke(prefs: MutablePreferences): Any? {
        // The shared BooleanRef is a mutable box, so any value the routine writes into it stays
        // visible to whoever built this object after the edit.
        return PreferencesManager.run { applyRemoteE2EPolicyLambda22(`$manager`, `$uid`, `$revision`, `$enabled`, `$previous`, `$changed`, prefs) }
    }
}
