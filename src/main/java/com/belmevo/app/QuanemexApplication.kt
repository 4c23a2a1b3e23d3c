package com.belmevo.app

import android.os.Handler
import android.os.Process
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.belmevo.app.data.media.MediaRenewalInterceptor
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.QuanemexOrigin
import com.belmevo.app.data.remote.PhoneConnectionEvidence
import com.belmevo.app.data.remote.serverOverride
import com.belmevo.app.diagnostics.AndroidProcessExitRecorder
import com.belmevo.app.diagnostics.LocalCrashRecorder
import com.belmevo.app.ring.RingManager
import dagger.Lazy
import dagger.hilt.android.HiltAndroidApp
import java.io.File
import java.util.UUID
import javax.inject.Inject
import okhttp3.OkHttpClient

/**
 * Quanemex Application entry point.
 *
 * Provides an [ImageLoader] configured with a [MediaRenewalInterceptor]
 * that resolves the cloud API lazily when media needs renewing.
 */
@HiltAndroidApp
class QuanemexApplication : Hilt_QuanemexApplication(), ImageLoaderFactory {

    @Inject
    lateinit var cloudApi: Lazy<QuanemexCloudAPI>

    @Inject
    lateinit var ringManager: Lazy<RingManager>

    /**
     * Crash recording is set up before the other installs, so a failure in any of them is already
     * captured.
     */
    override fun onCreate() {
        super.onCreate()
        val crashDirectory = File(noBackupFilesDir, "crash-reports")
        // One session id is shared by both recorders.
        val sessionId = UUID.randomUUID().toString()
        // Chains to the existing handler so it still runs. If no default handler is set, no crash
        // recorder is installed.
        Thread.getDefaultUncaughtExceptionHandler()?.let { previous ->
            Thread.setDefaultUncaughtExceptionHandler(
                LocalCrashRecorder(
                    crashDirectory,
                    "3.1.10",
                    85,
                    Process.myPid(),
                    sessionId,
                    previous,
                ),
            )
        }
        AndroidProcessExitRecorder.start(
            this,
            crashDirectory,
            "3.1.10",
            85,
            sessionId,
        )
        QuanemexOrigin.install(this)
        PhoneConnectionEvidence.install(this)
        // Deleting preferences touches disk, so it runs off the main thread during startup.
        Thread { deleteSharedPreferences("quanemex_message_tokens") }.start()
        // Posting delays creating RingManager until after onCreate returns.
        Handler(mainLooper).post { ringManager.get() }
    }

    /**
     * The cloud API is built only when the interceptor first asks for it. Images are fetched on a
     * client that goes to the set server, as the app's other clients do.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient { OkHttpClient.Builder().serverOverride().build() }
            .components(
                ComponentRegistry.Builder()
                    .add(MediaRenewalInterceptor { cloudApi.get() })
                    .build(),
            )
            .build()
}
