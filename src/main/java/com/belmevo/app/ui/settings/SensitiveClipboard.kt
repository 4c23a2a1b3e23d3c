package com.belmevo.app.ui.settings

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Copies secrets (the setup key, recovery codes) to the clipboard and removes them
 * again once their deadline has passed, provided the clipboard still holds them.
 */
object SensitiveClipboard {
    /**
     * All state below is read and written only from main-thread callbacks (the posted arm block,
     * the check runnable, onStart), so it needs no locking.
     */
    private val main = Handler(Looper.getMainLooper())
    private var app: Context? = null
    private var pending: SensitiveClipboardPolicy.Pending? = null
    private var observing = false

    /** Check again whenever the app comes back to the foreground. */
    private val clearOnBackground = object : DefaultLifecycleObserver {
        // A check that found the clipboard unreadable while in the background is not rescheduled,
        // so returning to the foreground is what retries it.
        override fun onStart(owner: LifecycleOwner) = sweep()
    }

    private val check = Runnable { sweep() }

    fun copy(context: Context, value: String, ttlMs: Long) {
        val clip = ClipData.newPlainText("Quanemex", value)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Keeps the secret out of the clipboard preview UI only — it is still
            // readable via getPrimaryClip.
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        }

        val appContext = context.applicationContext
        val cm = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(clip)

        // Arm on the main thread so the two handlers always agree on `pending`.
        main.post {
            app = appContext
            pending = SensitiveClipboardPolicy.Pending(value, SystemClock.elapsedRealtime() + ttlMs)
            // The process-wide observer is added once, however many copies are made.
            if (!observing) {
                observing = true
                ProcessLifecycleOwner.get().lifecycle.addObserver(clearOnBackground)
            }
            // Replace rather than stack: the latest copy owns the deadline.
            main.removeCallbacks(check)
            // A ttlMs of zero or less runs the check at once, and it clears because the deadline
            // has already passed.
            main.postDelayed(check, ttlMs)
        }
    }

    /** Clears the clipboard once the deadline has passed, if it still holds our value. */
    fun sweep() {
        val snapshot = pending ?: return
        val cm = app?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return

        // Reading the clipboard can fail; a failed read counts as unreadable.
        val current = runCatching { cm.primaryClip }.getOrNull()
        // From API 29 a background app's reads are refused and hasPrimaryClip also reports none,
        // so the clipboard counts as readable there only while the app is in the foreground.
        val foreground = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        // A null clip counts as readable only when the clipboard is really empty. Null while a
        // clip exists means the read was refused, and the policy then waits.
        val readable = foreground && (current != null || !cm.hasPrimaryClip())
        // Only the first item's text is compared. An empty or non-text clip gives null, which
        // never matches and leads to Forget.
        val text = current?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()

        when (SensitiveClipboardPolicy.decide(snapshot, SystemClock.elapsedRealtime(), readable, text)) {
            SensitiveClipboardPolicy.Action.Wait -> Unit
            SensitiveClipboardPolicy.Action.Clear -> {
                // Before API 28 there is no clearPrimaryClip, so an empty plain-text clip
                // overwrites the secret.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cm.clearPrimaryClip()
                else cm.setPrimaryClip(ClipData.newPlainText("", ""))
                // Dropping pending makes every later sweep return at once.
                pending = null
            }
            SensitiveClipboardPolicy.Action.Forget -> pending = null
        }
    }
}
