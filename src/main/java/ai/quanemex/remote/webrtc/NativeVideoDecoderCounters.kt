/*
 * Keeps thread-safe running totals of decoder inputs, errors and outputs; snapshot reads each
 * counter separately, and subtracting an earlier snapshot gives the change over an interval.
 */
package ai.quanemex.remote.webrtc

import java.util.concurrent.atomic.AtomicLong

class NativeVideoDecoderCounters {
  data class Snapshot(val inputs: Long, val errors: Long, val outputs: Long) {
    /**
     * Subtracts field by field, for example totals 10/1/8 minus an earlier 4/0/3 gives 6/1/5.
     */
    infix fun minus(base: Snapshot): Snapshot = Snapshot(
      inputs = inputs - base.inputs,
      errors = errors - base.errors,
      outputs = outputs - base.outputs,
    )
  }

  val inputs = AtomicLong()
  val errors = AtomicLong()
  val outputs = AtomicLong()

  fun snapshot(): Snapshot = Snapshot(
    inputs = inputs.get(),
    errors = errors.get(),
    outputs = outputs.get(),
  )
}
