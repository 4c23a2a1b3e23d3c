package com.belmevo.app.ui.dsh

import com.belmevo.app.data.crypto.E2EPendingSendStore

/** Finds the pending "dsh" send record with the given operation id, if any. */
internal suspend fun DshStore.existingRecord(
    ticket: DshCommandIdentity,
    operationId: String
): E2EPendingSendStore.Record? = pending.records(ticket.account, "dsh")
    .firstOrNull { it.id == operationId }
