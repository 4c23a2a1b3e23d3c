/*
 * Runs cloud transcription for a voice file, falling back to a local transcriber, and returns
 * whichever text succeeds.
 */
package com.belmevo.app.audio

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * 文件语音消息的转写：先调用云端；仅当云端抛出异常且 SttFallbackPolicy 允许回退时才调用本地兜底。
 * 开始前和云端失败后都会检查协程是否仍处于活动状态，每次得到结果后都会调用 checkOwner 再返回。
 */
object FileSttFallback {
    suspend fun run(
        checkOwner: () -> Unit,
        cloud: suspend () -> String,
        local: suspend () -> String
    ): String {
        currentCoroutineContext().ensureActive()
        checkOwner()
        try {
            val text = cloud()
            checkOwner()
            return text
        } catch (error: Exception) {
            // ensureActive throws if the coroutine was cancelled, so a cancelled cloud call does
            // not lead to a local fallback.
            currentCoroutineContext().ensureActive()
            checkOwner()
            // An error the policy rejects is rethrown unchanged, so the caller sees the cloud
            // failure.
            if (!SttFallbackPolicy.allowed(error)) throw error
            val text = local()
            checkOwner()
            return text
        }
    }
}
