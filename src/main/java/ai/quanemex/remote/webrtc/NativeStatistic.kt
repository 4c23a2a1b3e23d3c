package ai.quanemex.remote.webrtc

/** Immutable WebRTC stats report entry. */
data class NativeStatistic(
  val id: String,
  val type: String,
  val timestampUs: Double,
  val numbers: Map<String, Double>,
  val strings: Map<String, String>,
  val flags: Map<String, Boolean>,
)
