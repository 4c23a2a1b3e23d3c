package com.belmevo.app.ui.codex

object CodexAccessoryApprovalPolicy {
  private val oneTimeDecisions = listOf("accept", "decline")

  fun isEligible(method: String?, decisions: List<String>, command: String? = null,
    reason: String? = null, networkApprovalContext: Boolean = false,
    additionalPermissions: Boolean = false, proposedExecpolicyAmendment: Boolean = false,
    grantRoot: Boolean = false): Boolean {
    // Order matters: the list must be exactly accept then decline. Any extra decision rejects the
    // request.
    if (decisions != oneTimeDecisions) return false
    // Requests asking for network, extra permissions, policy changes or root stay off the device.
    return when (method) {
      "item/commandExecution/requestApproval" ->
        !command.isNullOrBlank() && !networkApprovalContext && !additionalPermissions && !proposedExecpolicyAmendment
      "item/fileChange/requestApproval" -> !reason.isNullOrBlank() && !grantRoot
      else -> false
    }
  }
}
