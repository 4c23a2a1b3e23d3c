package ai.quanemex.remote.webrtc

/** Failure carrying a native error code. */
class NativeRemoteException(val code: String) : Exception(code)
