package com.belmevo.app.ui.computer

/**
 * One row on the Computer paper. The row's shape is a discriminated [Kind]: a
 * plain message, an approval card, the observation a decided approval leaves
 * behind, or a delegated worker.
 *
 * [messageId] is the upstream row id; it may be null for a local row that has
 * no upstream id yet.
 */
data class ComputerPaperRow(
    val id: String,
    val messageId: String?,
    val kind: Kind,
) {
    /**
     * Kind is sealed, so a `when` over it is exhaustive. Adding a kind makes every exhaustive
     * `when` fail to compile until it handles the new case. Message has no payload, while the
     * other kinds carry their own state.
     */
    sealed interface Kind {
        /** A plain message row. */
        data object Message : Kind

        /** The residue a decided approval leaves on the paper. */
        data class Observe(
            val observation: ComputerObservation,
            /** True once the observation is considered stale. */
            val stale: Boolean,
        ) : Kind

        /** A pending approval together with its current state. */
        data class Approval(
            val approval: ComputerPendingApproval,
            val state: ComputerApprovalState,
        ) : Kind

        /**
         * A delegated worker. [linkTaskId] identifies the worker's task,
         * [targetName] is its display label, and [view] is null until a task
         * view is available.
         */
        data class Delegate(
            val linkTaskId: String,
            val targetName: String,
            val view: LinkTaskView?,
            /** Whether the row's age is shown. */
            val ageShown: Boolean,
        ) : Kind
    }
}
