/*
 * Converts cloud Grok sessions and Cursor sessions into the shared CCSession card type, putting
 * the same working directory in both path fields and substituting "~" when it is blank.
 */
@file:JvmName("HomeViewModelKt")
@file:JvmMultifileClass

package com.belmevo.app.ui.home

import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cursor.CursorSession
import com.belmevo.app.ui.cursor.CursorSessionPhase

fun QuanemexCloudAPI.GrokSession.toHomeCard(): CCSession =
    CCSession(
        key,
        displayName,
        status,
        cwd.ifBlank { "~" },
        cwd.ifBlank { "~" },
        totalMessages,
        updatedAt,
    )

/**
 * Maps the WORKING phase to "running" and every other phase to "idle", and passes a fixed 1 where
 * Grok sessions pass totalMessages.
 */
fun CursorSession.toHomeCard(): CCSession =
    CCSession(
        id,
        title,
        if (phase == CursorSessionPhase.WORKING) "running" else "idle",
        workspace.ifBlank { "~" },
        workspace.ifBlank { "~" },
        1,
        updatedAt,
    )
