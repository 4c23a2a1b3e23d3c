package com.belmevo.app.ui.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/** What a Bluetooth scan and connection need: Nearby devices from Android 12, location before it. */
val bluetoothPermissions: Array<String>
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

/**
 * Asks Android for the runtime permissions a job needs at the moment the job is started, since the
 * managers (BLE scans, the microphone) only check them.
 */
class PermissionRequest internal constructor(
    private val context: Context,
    private val permissions: Array<String>,
    private val launcher: ActivityResultLauncher<Array<String>>,
    private val pending: MutableState<(() -> Unit)?>,
) {
    /**
     * Runs [job] and returns true when every permission is granted. Otherwise asks for the missing
     * ones and returns false; [job] then runs once all of them are granted.
     */
    fun whenGranted(job: () -> Unit = {}): Boolean {
        val missing = permissions.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            job()
            return true
        }
        pending.value = job
        launcher.launch(missing.toTypedArray())
        return false
    }
}

@Composable
fun rememberPermissionRequest(vararg permissions: String): PermissionRequest {
    val context = LocalContext.current
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        val job = pending.value
        pending.value = null
        if (granted.values.all { it }) job?.invoke()
    }
    return remember(launcher) { PermissionRequest(context, arrayOf(*permissions), launcher, pending) }
}
