/*
 * An invisible View that takes focus and poses as a text editor while a remote keyboard is active,
 * turning IME input and hardware keys into calls on RemoteSessionController. sync asks
 * RemoteKeyboardPresentation whether to focus or release; focus raises the soft keyboard, and
 * release closes the connection, hides the IME and cancels gestures. bind ties the view to a
 * controller and state, and a change of owner replaces the input connection. Losing focus while
 * active releases the view and reports the request through onFocusLost.
 */
package com.belmevo.app.ui.remote

import android.content.Context
import android.graphics.Rect
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

internal class RemoteKeyboardCaptureView(
    context: Context,
    private var handledRequest: Long,
) : View(context) {
    var controller: RemoteSessionController? = null
    var onFocusLost: ((Long) -> Unit)? = null
    /**
     * True between a successful focus() and release(); every input path checks it.
     */
    private var active = false
    /**
     * Request that started the current capture, used to ignore stale posted work.
     */
    private var activeRequest = 0L
    /**
     * Set while release() clears focus, so onFocusChanged does not treat that as a loss.
     */
    private var releasing = false
    private var connection: InputConnection? = null
    /**
     * Session, presentation context and input epoch this view is bound to.
     */
    private var inputOwner: String? = null

    init {
        // Focusable only while capturing, so the view cannot take focus otherwise.
        isFocusable = false
        isFocusableInTouchMode = false
        importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO
    }

    /**
     * The IME only treats the view as an editor while capture is active.
     */
    override fun onCheckIsTextEditor(): Boolean = active

    fun sync(wantsIme: Boolean, request: Long) {
        when (val command = RemoteKeyboardPresentation.captureCommand(wantsIme, request, handledRequest, active)) {
            is RemoteKeyboardPresentation.CaptureCommand.Focus -> {
                handledRequest = command.request
                focus(command.request)
            }
            RemoteKeyboardPresentation.CaptureCommand.Release -> release()
            RemoteKeyboardPresentation.CaptureCommand.None -> Unit
        }
    }

    private fun focus(request: Long) {
        active = true
        activeRequest = request
        isFocusable = true
        isFocusableInTouchMode = true
        // If focus is refused, capture is undone and the loss is reported on a later frame.
        if (!requestFocus()) {
            release()
            post { onFocusLost?.invoke(request) }
            return
        }
        val manager = context.getSystemService(InputMethodManager::class.java)
        // Deferred, and skipped if a release or newer request happened meanwhile.
        post {
            if (active && activeRequest == request && isAttachedToWindow) {
                manager?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    fun release() {
        if (!active) return
        releasing = true
        active = false
        connection?.closeConnection()
        connection = null
        // windowToken may be null when detached; the manager call still runs.
        context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(windowToken, 0)
        clearFocus()
        isFocusable = false
        isFocusableInTouchMode = false
        releasing = false
        controller?.cancelGestures()
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Only unexpected losses while active are reported; a focus loss during release() is
        // skipped.
        if (!gainFocus && active && !releasing) {
            val request = activeRequest
            release()
            post { onFocusLost?.invoke(request) }
        }
    }

    private fun commit(value: String) { controller?.imeText(value) }

    fun bind(value: RemoteSessionController, state: RemoteMediaState) {
        val owner = "${value.sessionId}:${state.presentationContext}:${state.inputEpoch}"
        // Same controller and owner means the existing connection stays valid.
        if (controller === value && inputOwner == owner) return
        connection?.closeConnection()
        connection = null
        controller = value
        inputOwner = owner
        // Makes the IME call onCreateInputConnection again for the new owner.
        if (active) context.getSystemService(InputMethodManager::class.java)?.restartInput(this)
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        return object : BaseInputConnection(this, true) {
            private var valid = true
            /**
             * Committed text goes straight to the remote and the local buffer is emptied.
             */
            override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
                if (!valid || !active) return false
                text?.toString()?.let(::commit)
                editable?.clear()
                return true
            }

            override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean {
                // Composing text stays in the local editable until finishComposingText sends it.
                return valid && active && super.setComposingText(text, newCursorPosition)
            }

            override fun finishComposingText(): Boolean {
                if (!valid || !active) return false
                val composing = editable?.toString().orEmpty()
                if (composing.isNotEmpty()) commit(composing)
                editable?.clear()
                return super.finishComposingText()
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                if (!valid || !active) return false
                // While composing, deletions edit the local buffer; otherwise up to 32 presses
                // each way are sent, e.g. beforeLength 40 gives 32 presses of the code
                // dispatchKeyEvent uses for KEYCODE_DEL.
                if (editable?.isNotEmpty() == true) return super.deleteSurroundingText(beforeLength, afterLength)
                // Nothing buffered locally: forward the deletion as remote key presses.
                repeat(beforeLength.coerceIn(0, 32)) { controller?.pressKey(51) }
                repeat(afterLength.coerceIn(0, 32)) { controller?.pressKey(117) }
                return true
            }

            override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean {
                return deleteSurroundingText(beforeLength, afterLength)
            }

            override fun performEditorAction(editorAction: Int): Boolean {
                if (!valid || !active) return false
                // Editor actions are sent as the code that Enter maps to in dispatchKeyEvent.
                controller?.pressKey(36)
                return true
            }

            override fun sendKeyEvent(event: KeyEvent): Boolean {
                return valid && active && dispatchKeyEvent(event)
            }

            /**
             * Invalidates this connection so a stale IME connection can no longer send input after
             * bind or release.
             */
            override fun closeConnection() {
                valid = false
                editable?.clear()
                super.closeConnection()
            }
        }.also { connection = it }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Inactive views and actions other than down and up take the default path.
        if (!active || event.action !in setOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            return super.dispatchKeyEvent(event)
        }
        // Android key codes mapped to the remote host's key codes.
        val special = when (event.keyCode) {
            KeyEvent.KEYCODE_DEL -> 51
            KeyEvent.KEYCODE_FORWARD_DEL -> 117
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> 36
            KeyEvent.KEYCODE_ESCAPE -> 53
            KeyEvent.KEYCODE_TAB -> 48
            KeyEvent.KEYCODE_SPACE -> 49
            KeyEvent.KEYCODE_DPAD_LEFT -> 123
            KeyEvent.KEYCODE_DPAD_RIGHT -> 124
            KeyEvent.KEYCODE_DPAD_DOWN -> 125
            KeyEvent.KEYCODE_DPAD_UP -> 126
            else -> null
        }
        // Modifier bitmask: shift 1, ctrl 2, alt 4, meta 8, caps lock 16, function 32.
        val flags = (if (event.isShiftPressed) 1 else 0) or
            (if (event.isCtrlPressed) 2 else 0) or
            (if (event.isAltPressed) 4 else 0) or
            (if (event.isMetaPressed) 8 else 0) or
            (if (event.isCapsLockOn) 16 else 0) or
            (if (event.isFunctionPressed) 32 else 0)
        // Character without meta state, used to find the plain letter under a modifier.
        val unicode = event.getUnicodeChar(0).takeIf { it in 1..0x10FFFF }
            ?.let { String(Character.toChars(it)) }
        // With ctrl, alt or meta held, send the matching letter key instead of text.
        val code = special ?: if (flags and 14 != 0) RemoteComputerKeyboard.letters.flatten()
            .firstOrNull { it.label.equals(unicode, ignoreCase = true) }?.code else null
        // Example: Ctrl+C gives flags 2; 2 and 14 is nonzero, so the letter whose label matches
        // "c" is sent as a key down or up with flags 2.
        if (code != null) {
            controller?.key(code, flags, event.action == KeyEvent.ACTION_DOWN)
            return true
        }
        // Example: Shift+A gives flags 1; 1 and 14 is 0, so no letter lookup happens and "A" is
        // committed as text on key down only, while key up is swallowed.
        val codePoint = event.unicodeChar
        if (codePoint in 1..0x10FFFF) {
            if (event.action == KeyEvent.ACTION_DOWN) commit(String(Character.toChars(codePoint)))
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Losing window focus cancels remote gestures but keeps capture.
        if (!hasWindowFocus) controller?.cancelGestures()
    }
}
