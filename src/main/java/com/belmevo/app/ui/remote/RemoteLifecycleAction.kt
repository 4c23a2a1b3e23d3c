/*
 * The actions RemoteLifecyclePolicy.actions returns. One event may yield several.
 */
package com.belmevo.app.ui.remote

internal enum class RemoteLifecycleAction { ReleaseInput, PreserveSession, ResumeSession, CloseSession }
