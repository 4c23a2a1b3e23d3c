package com.belmevo.app.websocket

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.belmevo.app.data.local.dataStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until the preference writes queued so far have finished. DataStore runs a
 * write's transform in its caller's context: a write from a main-thread scope that is still queued
 * when a test ends never runs, and holds every later write of the shared store in this JVM. With
 * [clear], the store is emptied after them (a test's left-over modes must not reach the next one).
 */
fun drainPreferenceWrites(context: Context, clear: Boolean = false) {
    val done = CountDownLatch(1)
    Thread { runBlocking { context.dataStore.edit { if (clear) it.clear() } }; done.countDown() }.start()
    val end = System.currentTimeMillis() + 10_000
    while (!done.await(10, TimeUnit.MILLISECONDS)) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < end) { "preference writes still pending" }
    }
}
