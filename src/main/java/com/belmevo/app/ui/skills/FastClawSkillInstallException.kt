package com.belmevo.app.ui.skills

/** Thrown when a FastClaw skill package cannot be installed. */
class FastClawSkillInstallException(message: String) : Exception(message)
