/*
 * States of the gateway skill list: FastClaw mode, disconnected, loading, loaded skills, or an
 * error message.
 */
package com.belmevo.app.ui.skills

sealed interface SkillsUiState {
    data object FastClawMode : SkillsUiState
    data object Disconnected : SkillsUiState
    data object Loading : SkillsUiState
    data class Loaded(val skills: List<SkillInfo>) : SkillsUiState
    data class Error(val message: String) : SkillsUiState
}
