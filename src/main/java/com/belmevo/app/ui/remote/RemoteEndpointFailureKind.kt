/*
 * Lists three kinds a remote endpoint failure can be classified as.
 */
package com.belmevo.app.ui.remote

enum class RemoteEndpointFailureKind {
    NOT_SENT,
    MAYBE_SENT,
    IGNORED,
}
