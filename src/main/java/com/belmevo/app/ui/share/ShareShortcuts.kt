package com.belmevo.app.ui.share

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.belmevo.app.R
import java.io.File

/**
 * Best-effort dynamic launcher shortcuts for the most recent targets.
 *
 * Failures while publishing or removing shortcuts are swallowed.
 */
object ShareShortcuts {
    private const val ID_PREFIX = "share:"
    const val EXTRA_TARGET_ID = "com.belmevo.app.extra.SHARE_TARGET_ID"
    const val CATEGORY = "com.belmevo.app.category.SHARE_TARGET"

    /** Resolve the share target id from either a shortcut launch or a new share. */
    fun targetIdFrom(intent: Intent): String? {
        // A received share can arrive with the system's shortcut id instead of
        // our custom extra. Normalize both.
        val shortcutId = intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID)
            ?.takeIf { it.startsWith(ID_PREFIX) }
            ?.removePrefix(ID_PREFIX)
        // The system shortcut id takes precedence. The custom extra covers launches from our own
        // shortcut intent, which carries only EXTRA_TARGET_ID.
        return shortcutId ?: intent.getStringExtra(EXTRA_TARGET_ID)
    }

    fun publish(context: Context, targets: List<ShareTarget>) {
        runCatching {
            // A reported max of 0 is raised to 1, so at least one target is published. For
            // example, max 15 publishes up to 4 targets, and max 0 publishes up to 1.
            val max = ShortcutManagerCompat.getMaxShortcutCountPerActivity(context).coerceAtLeast(1)
            val list = targets.take(minOf(4, max))
            val desiredIds = list.map { ID_PREFIX + it.id }.toSet()
            // Prune only our own stale dynamic shortcuts; their long-lived
            // copies are only removed in removeAll().
            val stale = ShortcutManagerCompat.getDynamicShortcuts(context)
                .map { it.id }
                .filter { it.startsWith(ID_PREFIX) && it !in desiredIds }
            // Only ids with our prefix are touched, so other dynamic shortcuts survive.
            if (stale.isNotEmpty()) ShortcutManagerCompat.removeDynamicShortcuts(context, stale)

            // List position becomes the rank, so the first target gets rank 0.
            list.forEachIndexed { index, target ->
                ShortcutManagerCompat.pushDynamicShortcut(context, info(context, target, index))
            }
        }
    }

    fun removeAll(context: Context) {
        runCatching {
            val ids = ShortcutManagerCompat.getDynamicShortcuts(context)
                .map { it.id }
                .filter { it.startsWith(ID_PREFIX) }
            if (ids.isNotEmpty()) {
                ShortcutManagerCompat.removeDynamicShortcuts(context, ids)
                // These shortcuts are set long-lived, so removing only the dynamic copies would
                // leave them cached.
                ShortcutManagerCompat.removeLongLivedShortcuts(context, ids)
            }
        }
        // Wipe the share prefs and staged files as well.
        context.getSharedPreferences("share_to_agent", Context.MODE_PRIVATE).edit().clear().apply()
        // This runs outside runCatching, so a shortcut failure does not skip the wipe.
        File(context.cacheDir, "share-inbox").deleteRecursively()
    }

    private fun info(context: Context, target: ShareTarget, rank: Int): ShortcutInfoCompat {
        val engine = ShareToAgentPolicy.engineTitle(target.engine)
        val title = target.title.ifBlank { engine }
        // The "main" engine name is left out. For example, a blank title with device "Pixel"
        // yields "<engine title> · <engine title> · Pixel".
        val label = listOfNotNull(
            engine.takeIf { target.engine != "main" },
            title,
            target.deviceName,
        ).joinToString(" · ")
        return ShortcutInfoCompat.Builder(context, ID_PREFIX + target.id)
            .setShortLabel(title.take(24))
            .setLongLabel(label.take(48))
            .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
            .setIntent(
                Intent(context, ShareToAgentActivity::class.java)
                    .setAction(Intent.ACTION_MAIN)
                    .putExtra(EXTRA_TARGET_ID, target.id),
            )
            .setCategories(setOf(CATEGORY))
            .setLongLived(true)
            .setRank(rank)
            .build()
    }
}
