/*
 * Distinguishes permission prompts from question prompts, the only two kinds.
 */
package com.belmevo.app.data.model

enum class CCPromptKind { Permission, Question }
