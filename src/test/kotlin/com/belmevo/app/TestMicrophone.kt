package com.belmevo.app

import com.belmevo.stubs.server.ToneSpeech
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.shadows.ShadowAudioRecord

/** The tests' microphone hears [words] (the stand-in's tone alphabet), then silence, at about the pace it records. */
class TestMicrophone(words: String) {
    private val speech = ToneSpeech.speak(words).let { it.copyOfRange(44, it.size) }

    /** The bytes the app has read from it. */
    val read = AtomicInteger()

    /** The words and half a second of the silence after them have been read. */
    val heardAll get() = read.get() > speech.size + 16_000

    init {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(5)
                val from = read.getAndAdd(sizeInBytes)
                for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = speech.getOrElse(from + i) { 0 }
                return sizeInBytes
            }
        })
    }
}
