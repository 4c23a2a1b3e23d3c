package com.belmevo.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric runs every test of this JVM in one sandbox, where the app's preference store (one DataStore
 * for the process) outlives a test. DataStore runs a write's transform in its caller's context: a write
 * from a main-thread scope still queued when a test ends is dropped with the main looper's queue, and
 * holds every later write. Each test starts with a store of its own, as a new process has it.
 * Registered in META-INF/services; Robolectric calls it before each test.
 */
class FreshPreferenceStore : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        val delegate = Class.forName("com.belmevo.app.data.local.PreferencesManagerKt")
            .getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
        fun field(name: String) = delegate.javaClass.getDeclaredField(name).apply { isAccessible = true }
        (field("scope").get(delegate) as CoroutineScope).cancel()
        field("scope").set(delegate, CoroutineScope(Dispatchers.IO + SupervisorJob()))
        field("INSTANCE").set(delegate, null)
    }
}
