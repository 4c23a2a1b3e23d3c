/*
 * Transcribes a complete RIFF WAV offline by decoding it, converting it to 16 kHz mono floats and
 * passing them, with an optional prompt, to the native engine, which returns UTF-8 text that is
 * then trimmed. The mutex serializes calls on the IO dispatcher. The owner callback is checked
 * before decoding and around inference, and it is also polled during inference, so an account
 * switch ends in CancellationException rather than text. Each intermediate buffer is zeroed in a
 * finally block whatever the outcome.
 */
package com.belmevo.app.audio

import android.content.Context
import com.belmevo.app.ble.LegacyPcmDecoder
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 使用本地离线 Whisper 转写一段完整 WAV。
 *
 * 转写经 [mutex] 串行化，同一时刻只允许一次转写。
 */
@Singleton
class OfflineFileStt @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Held for the whole call, native inference included, so a second caller suspends until the
     * first finishes.
     */
    private val mutex = Mutex()

    /**
     * 转写一段 WAV 字节。
     *
     * @param wav 完整 WAV 文件字节（RIFF）
     * @param prompt 识别提示，可空；最多取前 4096 个字符
     * @param ownerIsCurrent 账号仍匹配时返回 true
     * @return 去除首尾空白的转写文本
     * @throws IllegalArgumentException 数据不是 RIFF WAV，或音频格式 / 时长不受支持
     * @throws SttException 原生侧未能产出结果
     * @throws CancellationException 协程被取消，或期间账号已切换（绝不返回过期文本）
     */
    suspend fun transcribe(wav: ByteArray, prompt: String?, ownerIsCurrent: () -> Boolean): String = withContext(Dispatchers.IO) {
        mutex.withLock {
            checkOwner(ownerIsCurrent)
            // Only the four-byte RIFF tag is checked here; the size test stops the tag read going
            // out of range.
            if (wav.size < 12 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF") {
                throw IllegalArgumentException("offline_stt_wav")
            }
            val decoded = LegacyPcmDecoder.decode(wav)
            try {
                val normalized = Pcm16Conversion.toMono16k(decoded.pcm, decoded.sampleRate, decoded.channels)
                // Each little-endian byte pair becomes a float in [-1, 1). For example, bytes
                // 0x00,0x80 give -32768, which is -1.0.
                val floats = FloatArray(normalized.size / 2) { sample ->
                    val low = normalized[sample * 2].toInt() and 0xff
                    val high = normalized[sample * 2 + 1].toInt() and 0xff
                    ((high shl 8) or low).toShort() / 32768f
                }
                normalized.fill(0)
                // take counts UTF-16 chars, so non-ASCII prompts can exceed 4096 bytes.
                val promptBytes = prompt?.take(4096)?.toByteArray(Charsets.UTF_8)
                try {
                    // Checked again after the CPU-bound conversion and before inference starts.
                    checkOwner(ownerIsCurrent)
                    val started = System.nanoTime()
                    // 原生推理最多运行 90 秒，超时后由回调请求中止
                    val deadline = started + 90_000_000_000L
                    // LinkageError also covers a failed library load in OfflineWhisperNative's
                    // initializer, which surfaces as ExceptionInInitializerError on first use and
                    // NoClassDefFoundError after that.
                    val resultBytes = try {
                        // The lambda is the OfflineSttCancellation callback. Here isActive is the
                        // withContext scope's.
                        OfflineWhisperNative.transcribe(context.assets, floats, promptBytes) {
                            !isActive || !ownerIsCurrent() || System.nanoTime() >= deadline
                        }
                    } catch (missing: LinkageError) {
                        // The native library quanemex_offline_stt and its model are not part of
                        // this build, so there is no offline transcript to give.
                        throw SttException("offline_stt_unavailable")
                    }
                    // Text produced after an account switch is discarded, not returned.
                    checkOwner(ownerIsCurrent)
                    if (resultBytes == null) {
                        throw SttException("offline_stt_failed")
                    }
                    // The byte copy is wiped, but the returned String cannot be.
                    try {
                        String(resultBytes, Charsets.UTF_8).trim()
                    } finally {
                        resultBytes.fill(0)
                    }
                } finally {
                    floats.fill(0f) // 擦除样本与提示词缓冲
                    promptBytes?.fill(0)
                }
            } finally {
                // Runs even when conversion rejects the format.
                decoded.pcm.fill(0) // 擦除解码后的 PCM
            }
        }
    }

    /**
     * Because an owner mismatch is raised as CancellationException, callers handle it like a
     * cancelled coroutine.
     */
    private fun CoroutineScope.checkOwner(ownerIsCurrent: () -> Boolean) {
        ensureActive()
        if (!ownerIsCurrent()) throw CancellationException("stt_account_changed")
    }
}
