// Stand-in server (not the real service): the remote-host control plane (ui/remote/RemoteControlApi*.kt).
package com.belmevo.stubs.server

fun remoteRoutes(server: StandInServer) = Routes()
