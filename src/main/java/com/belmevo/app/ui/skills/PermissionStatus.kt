package com.belmevo.app.ui.skills

/** Where a device skill's Android permissions stand. */
enum class PermissionStatus {
    NOT_REQUESTED,
    AUTHORIZED,
    DENIED,
}
