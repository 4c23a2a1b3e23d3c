package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal fun setComputerNavigation(
    preferences: MutablePreferences,
    account: String,
    computer: String,
    value: String,
) {
    // There is one key per account and computer. For example, account "a" and computer "c" give
    // "quanemex.computer.navigation.a.c".
    preferences.set(
        stringPreferencesKey("quanemex.computer.navigation.$account.$computer"),
        value,
    )
}
