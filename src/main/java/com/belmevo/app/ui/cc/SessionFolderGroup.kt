/*
 * One project's sessions, split into alive and dead, flagging the current session.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCSession

data class SessionFolderGroup(
    val project: String,
    val alive: List<CCSession>,
    val dead: List<CCSession>,
    val containsCurrent: Boolean
)
