package com.belmevo.app.ui.chat

/**
 * BelmeVo-only: practical composer action + inset policy.
 *
 * - Empty + idle: send; empty + working + canInterrupt: running stop.
 * - idle after interrupt: play/continue.
 * - Draft: send with mic visible.
 */
object AgentComposerActionPolicy {
    enum class Engine {
        QUANEMEX_AI,
        CLAUDE_CODE,
        CODEX,
        GROK,
        CURSOR
    }

    enum class Symbol {
        SEND,
        STOP,
        PLAY
    }

    enum class Tap {
        NONE,
        SEND,
        STOP,
        PLAY_CONTINUE
    }

    enum class MicPin {
        ACTION
    }

    /**
     * Merged host keyboard compact lane is OFF: the full-row composer is kept
     * even when the keyboard is up.
     */
    const val usesKeyboardCompactInset: Boolean = false

    enum class ContinueKind {
        EMPTY_TURN,
        CONTINUE_PROMPT
    }

    data class Chrome(
        val symbol: Symbol,
        val actionEnabled: Boolean,
        val actionVisible: Boolean,
        val micVisible: Boolean,
        val micPin: MicPin,
        val tap: Tap
    )

    data class Input(
        val hopReady: Boolean,
        val hasContent: Boolean,
        val isWorking: Boolean,
        val canInterrupt: Boolean,
        val interruptPending: Boolean,
        val turnWasInterrupted: Boolean,
        val isVoiceMode: Boolean,
        val liveVoiceActive: Boolean
    )

    /**
     * The when is exhaustive, so a new engine will not compile until it picks how to continue.
     * Only CODEX continues with an empty turn.
     */
    fun continueKind(engine: Engine): ContinueKind = when (engine) {
        Engine.CODEX -> ContinueKind.EMPTY_TURN
        Engine.QUANEMEX_AI,
        Engine.CLAUDE_CODE,
        Engine.GROK,
        Engine.CURSOR -> ContinueKind.CONTINUE_PROMPT
    }

    fun continuePrompt(isZh: Boolean): String = if (isZh) "继续" else "Continue"

    /**
     * True only when all three hold, e.g. a typed draft while a steerable turn is working.
     */
    fun liveSteerVisible(hasContent: Boolean, isWorking: Boolean, canSteer: Boolean): Boolean =
        hasContent && isWorking && canSteer

    /** Maps composer state to the right-hand action button and mic chrome. */
    fun chrome(input: Input): Chrome = when {
        // Checked first: voice mode hides both the action and the mic, whatever the draft or turn
        // state.
        input.isVoiceMode -> Chrome(
            symbol = Symbol.PLAY, actionEnabled = false, actionVisible = false,
            micVisible = false, micPin = MicPin.ACTION, tap = Tap.NONE
        )
        // Live voice keeps the mic visible but hides the action button.
        input.liveVoiceActive -> Chrome(
            symbol = Symbol.PLAY, actionEnabled = false, actionVisible = false,
            micVisible = true, micPin = MicPin.ACTION, tap = Tap.NONE
        )
        // Checked before the stop branches, so a draft shows send even while a turn is working.
        // Taps stay off until hopReady.
        input.hasContent -> Chrome(
            symbol = Symbol.SEND, actionEnabled = input.hopReady, actionVisible = true,
            micVisible = true, micPin = MicPin.ACTION,
            tap = if (input.hopReady) Tap.SEND else Tap.NONE
        )
        // Interrupt pending: show stop but ignore taps.
        input.interruptPending -> Chrome(
            symbol = Symbol.STOP, actionEnabled = false, actionVisible = true,
            micVisible = true, micPin = MicPin.ACTION, tap = Tap.NONE
        )
        // Stop ONLY while turn is working AND backend canInterrupt.
        input.isWorking && input.canInterrupt -> Chrome(
            symbol = Symbol.STOP, actionEnabled = true, actionVisible = true,
            micVisible = true, micPin = MicPin.ACTION, tap = Tap.STOP
        )
        // Interrupted + idle: play, enabled only after hop.
        input.turnWasInterrupted -> Chrome(
            symbol = Symbol.PLAY, actionEnabled = input.hopReady, actionVisible = true,
            micVisible = true, micPin = MicPin.ACTION,
            tap = if (input.hopReady) Tap.PLAY_CONTINUE else Tap.NONE
        )
        else -> Chrome(
            symbol = Symbol.SEND, actionEnabled = false, actionVisible = true,
            micVisible = true, micPin = MicPin.ACTION, tap = Tap.NONE
        )
    }
}
