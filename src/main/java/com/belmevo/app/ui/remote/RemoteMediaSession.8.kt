package com.belmevo.app.ui.remote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

// Input commands that the session sends to the remote side: text, keys, taps, pointer moves,
// scrolling and motion tracking.
class RemoteMediaSession(
  private val scope: CoroutineScope,
  inputGeneration: () -> Int,
  private val state: StateFlow<RemoteMediaState>,
  private val presentation: RemotePresentationState,
) {
  private var pixels: RemotePixelSize? = null
  private var encodedPixels: RemotePixelSize? = null
  private var relativeInputPixels: RemotePixelSize? = null
  private var cursor: RemoteCursorState? = null

  private val pointerMotion = RemotePointerMotionFilter()
  private val cursorEcho = RemoteCursorEchoGate()
  private var motionTimestamp: Long? = null
  private val gestures = RemoteGestureMapper(inputGeneration)

  /**
   * Runs on the scope's context minus its Job, so the call stays cancelled with the caller rather
   * than the session and returns its result directly.
   */
  suspend fun commitText(value: String, target: RemoteInputTarget): Boolean = withContext(scope.coroutineContext.minusKey(Job)) {
    inputTarget == target && enqueue(gestures.committedText(value))
  }

  suspend fun restoreDictation(deleteCount: Int, replacement: String, target: RemoteInputTarget): Boolean = withContext(scope.coroutineContext.minusKey(Job)) {
    if (inputTarget != target) return@withContext false
    // Erase the dictated characters, then type the replacement.
    val erase = (1..deleteCount).flatMap { gestures.key(51, 0, true) + gestures.key(51, 0, false) }
    enqueue(erase + gestures.text(replacement))
  }

  fun voiceReturn(): Job = scope.launch {
    if (inputTarget == null) return@launch
    enqueue(gestures.key(36, 0, true) + gestures.key(36, 0, false))
  }

  fun imeText(value: String): Job = scope.launch { if (current()) enqueue(gestures.imeText(value)) }
  fun text(value: String): Job = scope.launch { if (current()) enqueue(gestures.text(value)) }
  fun key(code: Int, modifiers: Int, down: Boolean): Job = scope.launch { if (current()) enqueue(gestures.key(code, modifiers, down)) }
  fun pressKey(code: Int, modifiers: Int): Job = scope.launch { if (current()) enqueue(gestures.key(code, modifiers, true) + gestures.key(code, modifiers, false)) }

  fun tap(secondary: Boolean = false, point: RemotePointerPoint? = null, clickCount: Int? = null): Job = scope.launch {
    if (!current()) return@launch
    // An explicit point wins. Otherwise the target comes from the cursor, or is null when no pixel
    // size is known.
    val fallback = point ?: pixels?.let { RemoteGeometry.clickTarget(cursor, it) }
    enqueue(if (secondary) gestures.tapSecondary(fallback) else gestures.tapPrimary(fallback, clickCount))
  }

  fun move(dx: Double, dy: Double): Job = scope.launch { if (current()) enqueue(gestures.move(dx, dy)) }
  fun scroll(dx: Double, dy: Double): Job = scope.launch { if (current()) enqueue(gestures.scroll(dx, dy)) }

  fun beginMotion(atMillis: Long): Job = scope.launch {
    if (!current() || !presentation.availability.canAccept) return@launch
    pointerMotion.reset()
    motionTimestamp = atMillis
    cursorEcho.begin()
    pixels?.let { size -> RemoteCursorPrediction.takeover(cursor, presentation.activeDisplayId.orEmpty(), size.width, size.height)?.let { cursor = it } }
    publish()
  }

  fun trackpadMotion(dx: Double, dy: Double, atMillis: Long): Job = scope.launch {
    if (!current()) return@launch
    // Seconds since the previous sample; 1016 − 1000 ms gives 0.016. With no earlier timestamp a
    // 1/60 s frame is assumed.
    val elapsed = motionTimestamp?.let { (atMillis - it).toDouble() / 1_000.0 } ?: (1.0 / 60.0)
    motionTimestamp = atMillis
    val velocity = pointerMotion.apply(dx, dy, elapsed)
    // A filtered-out sample sends nothing but still advances the timestamp.
    if (velocity == 0.0 to 0.0) return@launch
    val size = pixels ?: return@launch
    // Scale toward the relative-input size, else the encoded size, else the display pixels.
    val target = relativeInputPixels ?: encodedPixels ?: size
    val encoded = RemoteGeometry.encodedDelta(velocity.first, velocity.second, size, target)
    // Predict the cursor only after the move is accepted, so the local cursor never runs ahead of
    // what was sent.
    if (!enqueue(gestures.move(encoded.first, encoded.second))) return@launch
    cursor = RemoteCursorPrediction.relative(cursor, velocity.first, velocity.second, presentation.activeDisplayId.orEmpty(), size.width, size.height)
    publish()
  }

}
