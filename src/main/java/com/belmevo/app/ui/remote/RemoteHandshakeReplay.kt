/*
 * Stores encoded signals for replay: an answer description replaces everything with itself, and
 * later candidates are appended, deduplicated by their encoded text. Other signals are accepted
 * without being stored, and messages stays empty until an answer arrives.
 */
package com.belmevo.app.ui.remote

/** Keeps the latest answer and its candidates, bounded in count and total size, for replay. */
class RemoteHandshakeReplay {
    private val records = mutableListOf<String>()
    private var answer: RemoteSignal.Description? = null
    val messages: List<String> get() = if (answer == null) emptyList() else records.toList()

    fun record(signal: RemoteSignal): Boolean {
        if (signal is RemoteSignal.Description && signal.descriptionType == "answer") {
            if (signal == answer) return true
            val encoded = RemoteSignalCodec.encode(signal)
            answer = signal
            records.clear()
            records.add(encoded)
            return true
        }
        if (signal is RemoteSignal.Candidate) {
            val encoded = RemoteSignalCodec.encode(signal)
            if (encoded in records) return true
            // Both limits count the stored answer too; a refused candidate returns false and
            // leaves records unchanged.
            if (records.size >= 64 || records.sumOf(RemoteWireJson::bytes) + RemoteWireJson.bytes(encoded) > 2 * 1_024 * 1_024) return false
            records.add(encoded)
        }
        return true
    }
}
