/*
 * Looks up the last archived question before a boundary and returns it as a user block only if the
 * archive covers every index between that question and the boundary.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.local.AgentTranscriptCache

internal fun CodexSessionViewModel.scanArchivedQuestion(
  target: String,
  boundary: Int,
): CodexSessionViewModel.ArchivedQuestion {
  val predecessorResult = AgentTranscriptCache.questionsBefore(target, boundary, 1, engine)
    ?: return CodexSessionViewModel.ArchivedQuestion(found = false, block = null)
  // A reported gap counts as not found.
  if (predecessorResult.missingAt != null)
    return CodexSessionViewModel.ArchivedQuestion(found = false, block = null)
  // With no earlier question, found reports whether indices 0 until boundary are archived.
  val predecessor = predecessorResult.found.firstOrNull()
    ?: return CodexSessionViewModel.ArchivedQuestion(
      found = AgentTranscriptCache.archiveCovers(target, 0 until boundary, engine),
      block = null,
    )
  val (index, record) = predecessor
  // For example, with the question at 4, boundary 5 needs no check, while boundary 8 needs 5 until
  // 8 archived.
  val covered = index + 1 >= boundary ||
    AgentTranscriptCache.archiveCovers(target, index + 1 until boundary, engine)
  if (!covered) return CodexSessionViewModel.ArchivedQuestion(found = false, block = null)
  return CodexSessionViewModel.ArchivedQuestion(
    found = true,
    block = CodexBlock(
      id = codexCommittedBlockId(index),
      kind = CodexBlockKind.User,
      text = record.text ?: "",
    ),
  )
}
