/*
 * Exposes the host's apply as a suspend function reference that returns a Boolean.
 */
package com.belmevo.app.ui.remote

fun clipboardApplyRef(host: RemoteClipboardHost): (suspend (RemoteClipboardContent) -> Boolean) = host::apply
