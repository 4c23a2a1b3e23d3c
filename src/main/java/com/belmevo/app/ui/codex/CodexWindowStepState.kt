/*
 * Three states of a window step; Loading decides CodexWindowSteps.hidesLocalNoMatch.
 */
package com.belmevo.app.ui.codex

enum class CodexWindowStepState { Idle, Loading, Failed }
