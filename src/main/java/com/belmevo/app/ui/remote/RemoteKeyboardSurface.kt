/*
 * The two surfaces an open keyboard can use. Ime is the default and the reset value.
 */
package com.belmevo.app.ui.remote

enum class RemoteKeyboardSurface {
    Ime,
    Computer
}
