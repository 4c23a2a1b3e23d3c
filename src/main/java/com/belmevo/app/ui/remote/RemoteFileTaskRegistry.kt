package com.belmevo.app.ui.remote

import android.content.Context
import android.os.Environment
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.remote.files.RemoteFileDirectoryTarget
import com.belmevo.app.ui.remote.files.RemoteFileTaskEngine
import com.belmevo.app.ui.remote.files.RemoteFileTransferEngine
import com.belmevo.app.ui.remote.files.RemoteFileTransferRole
import com.belmevo.app.ui.remote.files.RemoteFileTransferStorage
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Keeps one file-task engine per account and computer for the life of the process, so transfers
 * and their list outlive the file sheet and the session screen. Downloads land in the app's
 * Downloads folder; unfinished parts wait in a per-account folder that is purged of stale parts.
 */
@Singleton
class RemoteFileTaskRegistry @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val engines = HashMap<Pair<String?, String>, RemoteFileTaskEngine>()
    private val purged = AtomicBoolean(false)
    private val partialsRoot: File get() = File(context.noBackupFilesDir, "remote-file-partials")

    fun engine(account: SubscriptionAccount, hostId: String): RemoteFileTaskEngine = synchronized(engines) {
        engines.getOrPut(account.userId to hostId) {
            val downloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: File(context.filesDir, Environment.DIRECTORY_DOWNLOADS)
            val partials = File(partialsRoot, account.userId ?: "signed-out")
            RemoteFileTaskEngine(
                RemoteFileDirectoryTarget(downloads, partials),
                RemoteFileTransferEngine(
                    RemoteFileTransferRole.Controller,
                    RemoteFileTransferStorage.directory(downloads, File(partials, "legacy")),
                ),
            )
        }
    }

    /** Drops parts older than their lifetime, once per process. */
    fun purgeOnce() {
        if (!purged.compareAndSet(false, true)) return
        partialsRoot.listFiles()?.forEach { account ->
            RemoteFileTransferEngine.purgeExpiredPartials(account)
            RemoteFileTransferEngine.purgeExpiredPartials(File(account, "legacy"))
        }
    }
}
