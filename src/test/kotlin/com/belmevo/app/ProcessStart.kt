package com.belmevo.app

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import org.robolectric.shadows.ShadowContentResolver

/**
 * Android's part of a process start that Robolectric leaves out: the manifest's content providers are
 * created before the app's activities (Robolectric creates one only when it is first asked for), among
 * them androidx.startup's, whose initializers start the process lifecycle. Robolectric runs every test in
 * one JVM, where androidx.startup's record of the initializers it ran and the process lifecycle's count of
 * started activities outlive the test: they are cleared first, as a new process has them.
 */
fun startProviders(context: Context) {
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    val owner = ProcessLifecycleOwner.get()
    for ((name, value) in listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)) {
        ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
    }
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
        .forEach { ShadowContentResolver.getProvider(Uri.parse("content://" + it.authority.substringBefore(';'))) }
}
