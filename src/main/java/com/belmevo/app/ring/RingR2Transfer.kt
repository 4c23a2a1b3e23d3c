/*
 * Drives an upload of a selected image to the ring over a link where the caller sends the bytes.
 * The caller feeds events in through connect, receive, written, timeout, disconnect and cancel,
 * and drains the one queued Write through takeWrite. At most one Pending command exists at a time.
 * It settles only after its write is acknowledged and a complete status report shows it took
 * effect. consume then chooses the next command from the intent and the reported state. actions()
 * recomputes the enable flags in View after each event, and committed makes later reconnects check
 * the result instead of uploading again.
 */
package com.belmevo.app.ring

class RingR2Transfer {
  /**
   * token comes from an increasing sequence, so written and timeout callbacks carrying an older
   * token are ignored.
   */
  data class Write(val token: Long, val data: ByteArray)
  enum class Phase { IDLE, SELECTED, CHECKING, ERASING, UPLOADING, VERIFYING, REBOOTING, PAUSED, DONE, FAILED, CANCELED }

  data class View(
    val phase: Phase = Phase.IDLE,
    val progress: Int = 0,
    val total: Int = 0,
    val reason: String? = null,
    val imageVersion: String? = null,
    val runningVersion: String? = null,
    val supported: Boolean = false,
    val safe: Boolean = false,
    val connected: Boolean = false,
    val canCancel: Boolean = false,
    val canSelect: Boolean = true,
    val canStart: Boolean = false,
    val loadingFile: Boolean = false
  )

  var report: RingR2Report? = null
    private set
  var view = View()
    private set
  var image: RingR2Image? = null
    private set

  private val assembler = RingR2StatusAssembler()
  private var sequence = 0L
  /**
   * Reports whose request differs from this value are ignored by consume; a cancel replaces it
   * with the device's job id.
   */
  private var request = 0L
  private var pending: Pending? = null
  private var intent = Intent.INSPECT
  private var cancelRequested = false
  /**
   * Set once the device reaches state 4 or 5; it blocks start, select and cancel and makes
   * reconnects use Intent.RESULT.
   */
  private var committed = false
  /**
   * Counts replies to opcode 41 while waiting for the result; reaching 90 fails with
   * restart_unconfirmed.
   */
  private var resultChecks = 0
  private var outbox: Write? = null

  /**
   * Refused while selection is not free; setting loadingFile is what lets finishFile accept the
   * result.
   */
  fun beginFile(): Boolean {
    if (!view.canSelect) return false
    image = null
    view = view.copy(phase = Phase.IDLE, reason = null, imageVersion = null, loadingFile = true)
    actions()
    return true
  }

  /**
   * If a transfer became cancelable or committed while the file loaded, the new image is dropped
   * as another_update; otherwise total is the image size, e.g. 4096 bytes gives total 4096.
   */
  fun finishFile(image: RingR2Image?) {
    if (!view.loadingFile) return
    view = view.copy(loadingFile = false)
    if (view.canCancel || committed) {
      view = view.copy(phase = Phase.FAILED, reason = "another_update")
      actions()
      return
    }
    this.image = image
    view = view.copy(
      phase = if (image == null) Phase.FAILED else Phase.SELECTED,
      progress = 0,
      total = image?.bytes?.size ?: 0,
      reason = if (image == null) "invalid_image" else null,
      imageVersion = image?.versionLabel
    )
    actions()
  }

  /**
   * Clears link state and queries status with opcode 41; when committed, the reply is judged as
   * the install result.
   */
  fun connect(request: Long) {
    this.request = request
    assembler.reset()
    pending = null
    outbox = null
    report = null
    view = view.copy(safe = false, connected = true)
    intent = if (committed) Intent.RESULT else Intent.INSPECT
    issue(RingR2Command.simple(41, request), 41)
  }

  /** Back to the state of a new transfer: no link, no image, nothing sent. */
  fun reset() {
    assembler.reset()
    pending = null
    outbox = null
    report = null
    image = null
    intent = Intent.INSPECT
    cancelRequested = false
    committed = false
    resultChecks = 0
    view = View()
  }

  fun disconnect() {
    assembler.reset()
    pending = null
    outbox = null
    report = null
    view = view.copy(safe = false, connected = false, canCancel = false)
    cancelRequested = false
    // An unfinished transfer shows PAUSED, or REBOOTING once committed, so the view does not fall
    // back to IDLE.
    if (image != null && view.phase !in setOf(Phase.DONE, Phase.CANCELED)) {
      view = view.copy(phase = if (committed) Phase.REBOOTING else Phase.PAUSED)
    }
    intent = if (committed) Intent.RESULT else Intent.INSPECT
    actions()
  }

  /**
   * Only switches intent to UPLOAD and queries status; the upload itself starts in consume when
   * that reply arrives.
   */
  fun start(request: Long) {
    if (view.loadingFile || !view.connected || pending != null || image == null || committed || view.phase == Phase.REBOOTING) return
    this.request = request
    assembler.reset()
    intent = Intent.UPLOAD
    committed = false
    view = view.copy(phase = Phase.CHECKING, reason = null)
    issue(RingR2Command.simple(41, request), 41)
  }

  fun cancel() {
    if (!view.connected || committed || !view.canCancel) return
    cancelRequested = true
    // With nothing pending, the last report is reused so the cancel command goes out at once;
    // otherwise it waits for the pending command to settle.
    if (pending == null) report?.let { consume(it) }
    actions()
  }

  fun poll() {
    if (view.connected && pending == null) issue(RingR2Command.simple(41, request), 41)
  }

  /**
   * Each Write is handed out exactly once.
   */
  fun takeWrite(): Write? = outbox.also { outbox = null }

  fun written(token: Long, accepted: Boolean) {
    val current = pending ?: return
    if (current.write.token != token) return
    // An acknowledgment re-runs consume on the stored report, since the matching report may have
    // arrived before the acknowledgment.
    if (!accepted) fail("write_unconfirmed") else {
      current.acknowledged = true
      report?.let { consume(it) }
    }
    actions()
  }

  /**
   * Returns true only when the token belongs to the pending command, which is then failed.
   */
  fun timeout(token: Long): Boolean {
    val current = pending ?: return false
    if (current.write.token != token) return false
    fail(if (committed) "restart_unconfirmed" else "response_timeout")
    actions()
    return true
  }

  fun receive(data: ByteArray) {
    if (!view.connected) return
    // The assembler returns null until a full report for the current request has been gathered.
    val complete = assembler.receive(data, request) ?: return
    report = complete
    view = view.copy(
      runningVersion = RingR2Report.versionLabel(complete.runningVersion.toByteArray()),
      supported = complete.supported,
      safe = complete.safe,
      canCancel = complete.active && complete.state != 5 && !committed
    )
    consume(complete)
    actions()
  }

  /**
   * Clearing report keeps a status from before this command from settling it.
   */
  private fun issue(data: ByteArray, op: Int, minimum: Int = 0) {
    if (pending != null) return
    val token = Write(++sequence, data)
    pending = Pending(token, op, minimum)
    outbox = token
    report = null
    actions()
  }

  /**
   * Keeps Intent.RESULT when committed, so later reports can still prove the install.
   */
  private fun fail(value: String) {
    pending = null
    outbox = null
    view = view.copy(phase = Phase.FAILED, reason = value)
    intent = if (committed) Intent.RESULT else Intent.INSPECT
  }

  private fun consume(complete: RingR2Report) {
    if (complete.request != request) return
    val current = pending
    // A pending command is only settled once its write was acknowledged and the report shows it took effect.
    val op = if (current == null) {
      // With nothing pending, a report only goes on when some intent is active or a cancel waits;
      // op stays null.
      if (intent != Intent.INSPECT || cancelRequested) null else return
    } else {
      if (!current.acknowledged) return
      // Each clause means the report still shows the state the command should have left, so the
      // wait goes on; e.g. a chunk waiting for progress 1200 ignores a report at 1000.
      if (
        current.opcode == 43 && complete.state == 2 && complete.progress < current.minimumProgress ||
        current.opcode == 42 && complete.state == 0 ||
        current.opcode == 44 && complete.state == 2 ||
        current.opcode == 45 && complete.state == 4 ||
        current.opcode == 46 && complete.state !in setOf(8, 6)
      ) return
      current.opcode.also { pending = null }
    }
    // Cancelling targets the device's own job id with opcode 46.
    if (cancelRequested && !committed && complete.active && complete.state != 5 && complete.job != 0L) {
      cancelRequested = false
      request = complete.job
      assembler.reset()
      intent = Intent.CANCEL
      issue(RingR2Command.simple(46, request), 46)
      return
    }
    if (intent == Intent.CANCEL) {
      // Only state 8 confirms a cancel.
      if (complete.state != 8) {
        fail("cancel_unconfirmed")
        return
      }
      view = view.copy(phase = Phase.CANCELED, reason = null, canCancel = false)
      intent = Intent.INSPECT
      return
    }
    val target = image
    if (intent != Intent.INSPECT) {
      if (target == null) {
        fail("select_image")
        return
      }
      // Proof of the installed image ends any intent with DONE.
      if (complete.provesInstalled(target)) {
        view = view.copy(phase = Phase.DONE, reason = null, canCancel = false)
        intent = Intent.INSPECT
        committed = false
        return
      }
      if (intent == Intent.RESULT) {
        // Back in state 0 with startup confirmed but without the image means it was not kept.
        if (complete.state == 0 && complete.confirmed && complete.startupOkay) {
          committed = false
          fail(if (complete.rollback) "rolled_back" else "not_installed")
          return
        }
        if (complete.state == 4 || complete.state == 6) {
          committed = false
          fail("restart_not_accepted")
          return
        }
        if (op == 41) resultChecks += 1
        if (resultChecks >= 90) {
          fail("restart_unconfirmed")
          return
        }
        view = view.copy(phase = Phase.REBOOTING)
        return
      }
      if (!complete.supported) {
        fail("update_unavailable")
        return
      }
      if (!complete.safe) {
        fail("dock_power_or_busy")
        return
      }
      // Continue the running transfer unless a fresh status query shows no matching job in progress.
      if (op != 41 || complete.state !in setOf(0, 6, 8, 7) && complete.job == request) {
        if (complete.targetDigest.toList() != target.digest.toList() || complete.job != request) {
          fail("different_image")
          return
        }
        view = view.copy(progress = complete.progress, total = complete.total, reason = null)
        when (complete.state) {
          1 -> view = view.copy(phase = Phase.ERASING)
          2 -> {
            view = view.copy(phase = Phase.UPLOADING)
            if (complete.total != target.bytes.size) fail("different_image")
            else if (complete.progress == target.bytes.size) issue(RingR2Command.simple(44, request), 44)
            else {
              val chunk = RingR2Command.chunk(target, request, complete.progress, complete.chunkMax)
              // The chunk settles at progress + chunk size - 9; e.g. progress 1000 and a 209-byte
              // chunk wait for 1200.
              if (chunk == null) fail("invalid_offset") else issue(chunk, 43, complete.progress + chunk.size - 9)
            }
          }
          3 -> view = view.copy(phase = Phase.VERIFYING)
          4 -> {
            if (complete.targetVersion.toList() != target.version.toList()) {
              fail("different_image")
              return
            }
            // The restart (opcode 45) is only sent after the device's target version matches the
            // image.
            committed = true
            resultChecks = 0
            intent = Intent.RESULT
            view = view.copy(phase = Phase.REBOOTING, canCancel = false)
            issue(RingR2Command.simple(45, request), 45)
          }
          5 -> {
            committed = true
            intent = Intent.RESULT
            view = view.copy(phase = Phase.REBOOTING, canCancel = false)
          }
          6 -> fail("device_error_${complete.error}")
          7 -> view = view.copy(phase = Phase.PAUSED)
          8 -> {
            view = view.copy(phase = Phase.CANCELED)
            intent = Intent.INSPECT
          }
          else -> fail("unexpected_state")
        }
        return
      }
      // A different active job on the device is not overwritten; otherwise opcode 42 begins this
      // image.
      if (complete.active && complete.targetDigest.toList() != target.digest.toList()) {
        fail("another_update")
        return
      }
      issue(RingR2Command.begin(target, request), 42)
      return
    }
    // In INSPECT intent a reply only refreshes the phase: IDLE without an image, or back from
    // CHECKING to SELECTED.
    if (target == null) {
      view = view.copy(phase = Phase.IDLE)
      return
    }
    if (view.phase == Phase.CHECKING) {
      view = view.copy(phase = Phase.SELECTED)
    }
  }

  private fun actions() {
    // Selecting is free only when nothing is loading, pending, cancelable, committed or rebooting.
    val free = !view.loadingFile && pending == null && !view.canCancel && !committed && view.phase != Phase.REBOOTING
    view = view.copy(
      canSelect = free,
      canStart = !view.loadingFile && pending == null && image != null && view.connected && !committed &&
        view.phase in setOf(Phase.SELECTED, Phase.PAUSED, Phase.FAILED, Phase.CANCELED)
    )
  }

  private enum class Intent { INSPECT, UPLOAD, RESULT, CANCEL }
  /**
   * minimumProgress is only checked for opcode 43; acknowledged is set by written.
   */
  private data class Pending(
    val write: Write,
    val opcode: Int,
    val minimumProgress: Int,
    var acknowledged: Boolean = false
  )
}
