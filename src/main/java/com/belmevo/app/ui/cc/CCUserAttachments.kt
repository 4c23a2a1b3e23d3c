package com.belmevo.app.ui.cc

import java.util.UUID

/**
 * Id for an optimistic Claude Code send, in the form `pending-<uuid>`.
 */
fun ccNewPendingSendId(): String = "pending-" + UUID.randomUUID()
