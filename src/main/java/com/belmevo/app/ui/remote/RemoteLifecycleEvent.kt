/*
 * The lifecycle events RemoteLifecyclePolicy maps to sets of RemoteLifecycleAction.
 */
package com.belmevo.app.ui.remote

internal enum class RemoteLifecycleEvent { Active, Inactive, Background, InterfaceDetached, UserEnded }
