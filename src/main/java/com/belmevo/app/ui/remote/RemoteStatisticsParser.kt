/*
 * Turns successive snapshots of WebRTC statistics reports into per-interval samples for a remote
 * video session. Each call to parse finds the inbound video report, the selected candidate pair
 * and its two candidates, then takes differences against the readings kept from the previous call.
 * Four fields hold the last video, audio, decoder and summed transport-byte readings, so snapshots
 * must be fed in time order. A counter that goes backwards, is not finite or has no baseline gives
 * null rather than a negative or guessed value.
 */
package com.belmevo.app.ui.remote

internal class RemoteStatisticsParser {
    /**
     * Last inbound video report. It serves as the baseline only when the next call's report has
     * the same id.
     */
    private var previous: RemoteStatistic? = null
    private var previousAudio: RemoteStatistic? = null
    private var previousDecoder: RemoteStatistic? = null
    /**
     * Sum of bytesReceived over every transport report from the previous call, or null when none
     * carried that field.
     */
    private var previousTransportBytes: Double? = null

    fun parse(reports: List<RemoteStatistic>): RemoteStatisticsSample {
        val inbound = reports.firstOrNull { report ->
            report.type == "inbound-rtp" &&
                (report.strings["kind"] == "video" || report.strings["mediaType"] == "video")
        }
        // A previous report only counts as a baseline when it belongs to the same stream.
        val prior = previous?.takeIf { it.id == inbound?.id }
        // This is stored even when null, so a snapshot without video drops the baseline and the
        // next call's video deltas are null.
        previous = inbound

        val transportId = inbound?.strings?.get("transportId")
        val selected = selectedPair(reports, transportId)
        val local = reports.firstOrNull { it.type == "local-candidate" && it.id == selected?.strings?.get("localCandidateId") }
        val remote = reports.firstOrNull { it.type == "remote-candidate" && it.id == selected?.strings?.get("remoteCandidateId") }

        // Timestamps are in microseconds, and only gaps above 0 and up to 10 s count. For example,
        // 1_500_000 gives 1.5 seconds, while a 12 s gap leaves seconds null.
        val elapsedUs = delta(inbound?.timestampUs, prior?.timestampUs)
            ?.takeIf { it > 0.0 && it <= 10_000_000.0 }
        val seconds = elapsedUs?.div(1_000_000.0)

        // This is null rather than 0 when no transport report has bytesReceived, which keeps "no
        // data" apart from zero traffic.
        val transportBytesReceived = reports
            .filter { it.type == "transport" }
            .mapNotNull { it.number("bytesReceived") }
            .takeIf { it.isNotEmpty() }
            ?.sum()
        // The old total is read before it is overwritten, so the byte delta below uses the
        // previous call's sum.
        val priorBytes = previousTransportBytes
        previousTransportBytes = transportBytesReceived
        val packetsReceived = parseCounter(inbound, prior, "packetsReceived")
        val packetsLost = parseCounter(inbound, prior, "packetsLost")
        // Loss within this interval: 95 received and 5 lost gives 5 / 100 = 0.05. When both are
        // zero the result is null, which avoids 0/0.
        val loss = if (packetsReceived != null && packetsLost != null && packetsReceived + packetsLost > 0.0) {
            packetsLost / (packetsReceived + packetsLost)
        } else null

        val audio = parseAudio(reports)
        val videoCodec = videoCodec(inbound, reports)
        val decoder = parseDecoder(reports)

        // Packet, NACK and transport-byte counts need a valid interval. The other counts need only
        // a baseline with the same id.
        return RemoteStatisticsSample(
            intervalSeconds = seconds,
            roundTripTimeMs = selected?.number("currentRoundTripTime")?.times(1_000.0)?.takeIf(Double::isFinite),
            packetLossFraction = loss?.takeIf(Double::isFinite),
            receivedBytes = parseCount(inbound, prior, "bytesReceived"),
            decodedFrames = parseCount(inbound, prior, "framesDecoded"),
            receivedFrames = parseCount(inbound, prior, "framesReceived"),
            renderedFrames = parseCount(inbound, prior, "framesRendered"),
            droppedFrames = parseCount(inbound, prior, "framesDropped"),
            receivedPackets = packetsReceived?.let { if (seconds != null) parseCount(inbound, prior, "packetsReceived") else null },
            nacksSent = if (seconds != null) parseCount(inbound, prior, "nackCount") else null,
            averageDecodeTimeMs = parseAverage(inbound, prior, "totalDecodeTime", "framesDecoded"),
            averageJitterBufferDelayMs = parseAverage(inbound, prior, "jitterBufferDelay", "jitterBufferEmittedCount"),
            averageProcessingDelayMs = parseAverage(inbound, prior, "totalProcessingDelay", "framesDecoded"),
            framesPerSecond = parseDimension(inbound, "framesPerSecond"),
            frameWidth = parseDimension(inbound, "frameWidth"),
            frameHeight = parseDimension(inbound, "frameHeight"),
            path = RemoteIcePolicy.path(
                localType = local?.strings?.get("candidateType"),
                remoteType = remote?.strings?.get("candidateType"),
                localRelayProtocol = local?.strings?.get("relayProtocol") ?: local?.strings?.get("protocol"),
                remoteRelayProtocol = remote?.strings?.get("relayProtocol") ?: remote?.strings?.get("protocol")
            ),
            audio = audio,
            videoCodec = videoCodec,
            hevcDecoder = decoder,
            transportBytesReceived = transportBytesReceived?.let { if (seconds != null) delta(it, priorBytes)?.let(::count) else null }
        )
    }

    /**
     * Difference of one key between two reports, or null when either report lacks it.
     */
    private fun parseCounter(current: RemoteStatistic?, prior: RemoteStatistic?, key: String): Double? =
        delta(current?.number(key), prior?.number(key))

    private fun parseCount(current: RemoteStatistic?, prior: RemoteStatistic?, key: String): Long? =
        parseCounter(current, prior, key)?.let(::count)

    /**
     * Milliseconds per item from totals kept in seconds. If totalDecodeTime rises by 0.5 while
     * framesDecoded rises by 100, the result is 0.5 * 1000 / 100 = 5 ms. Zero new items gives
     * null.
     */
    private fun parseAverage(current: RemoteStatistic?, prior: RemoteStatistic?, totalKey: String, countKey: String): Double? {
        val items = parseCounter(current, prior, countKey)?.takeIf { it > 0 } ?: return null
        val total = parseCounter(current, prior, totalKey) ?: return null
        return (total * 1_000.0 / items).takeIf(Double::isFinite)
    }

    /**
     * Only values in (0, 16384] are accepted, and they are rounded to the nearest whole number, so
     * 29.97 fps becomes 30.
     */
    private fun parseDimension(report: RemoteStatistic?, key: String): Int? {
        val value = report?.number(key)?.takeIf { it > 0.0 && it <= 16_384.0 } ?: return null
        return Math.rint(value).toInt()
    }

    /**
     * Follows the inbound report's codecId to the codec report with that id and maps its mimeType.
     */
    private fun videoCodec(inbound: RemoteStatistic?, reports: List<RemoteStatistic>): String? =
        inbound?.strings?.get("codecId")?.let { id ->
            reports.firstOrNull { it.type == "codec" && it.id == id }
        }?.strings?.get("mimeType")?.let(RemoteVideoCodec::fromCodecName)

    private fun parseDecoder(reports: List<RemoteStatistic>): RemoteVideoDecoderSample {
        val current = reports.firstOrNull { it.type == "video-decoder" }
        val prior = previousDecoder
        previousDecoder = current
        // Without an earlier value the counter is measured from zero.
        fun value(key: String): Long = delta(current?.number(key), prior?.number(key) ?: 0.0)?.let(::count) ?: 0L
        // A missing or backwards counter yields 0 instead of null, and the decoder report's id is
        // never compared.
        return RemoteVideoDecoderSample(
            inputs = value("h265Inputs"),
            errors = value("h265Errors"),
            outputs = value("h265Outputs")
        )
    }

    private fun parseAudio(reports: List<RemoteStatistic>): RemoteAudioSample {
        val current = reports.firstOrNull { report ->
            report.type == "inbound-rtp" && (report.strings["kind"] == "audio" || report.strings["mediaType"] == "audio")
        }
        // Audio uses the same rule as video: the baseline counts only when the report id matches.
        val prior = previousAudio?.takeIf { it.id == current?.id }
        previousAudio = current
        val playback = reports.firstOrNull { it.type == "audio-playback" }
        fun value(key: String): Long? = parseCount(current, prior, key)
        // The playback values are taken as they are, without deltas. A level above 1.0 is dropped,
        // and attached and playout are true for any positive number.
        return RemoteAudioSample(
            attached = playback?.number("attached")?.let { it > 0.0 },
            packets = value("packetsReceived"),
            bytes = value("bytesReceived"),
            samples = value("totalSamplesReceived"),
            concealedSamples = value("concealedSamples"),
            level = current?.number("audioLevel")?.takeIf { it <= 1.0 },
            volume = playback?.number("volume"),
            playout = playback?.number("playout")?.let { it > 0.0 },
            playoutErrors = playback?.number("playoutErrors")?.toInt(),
            focus = playback?.strings?.get("focus")
        )
    }

    // Prefers the transport's selected pair, then a pair flagged as selected, then a single nominated succeeded pair.
    private fun selectedPair(reports: List<RemoteStatistic>, transportId: String?): RemoteStatistic? {
        val pairs = reports.filter { it.type == "candidate-pair" }
        val transports = reports.filter { it.type == "transport" }
        // When the video report names a transport, only that transport's selection is used. If the
        // transport or the pair is missing, the result is null with no fallback.
        if (transportId != null) {
            return transports
                .firstOrNull { it.id == transportId }
                ?.strings?.get("selectedCandidatePairId")
                ?.let { selectedId -> pairs.firstOrNull { it.id == selectedId } }
        }
        // Without a transport id, transports that disagree on the selected pair give null instead
        // of choosing one of them.
        val selectedIds = transports.mapNotNull { it.strings["selectedCandidatePairId"] }.toSet()
        if (selectedIds.isNotEmpty()) {
            val selectedId = selectedIds.singleOrNull() ?: return null
            return pairs.firstOrNull { it.id == selectedId }
        }
        // Two or more flagged pairs also give null, and in that case the nominated-pair check is
        // skipped.
        pairs.filter { it.flags["selected"] == true }
            .takeIf { it.isNotEmpty() }
            ?.let { return it.singleOrNull() }
        return pairs.filter { it.flags["nominated"] == true && it.strings["state"] == "succeeded" }
            .singleOrNull()
    }

    /**
     * A reset or wrapped counter, or a negative baseline, gives null. For example, 1200 after 1000
     * gives 200, but 900 after 1000 gives null.
     */
    private fun delta(current: Double?, prior: Double?): Double? {
        if (current == null || prior == null || !current.isFinite() || !prior.isFinite()) return null
        if (prior < 0.0 || current < prior) return null
        return current - prior
    }

    /**
     * Rounds to the nearest whole number. Negative values, and values at or above Long.MAX_VALUE
     * as a double, give null instead of saturating.
     */
    private fun count(value: Double): Long? =
        value.takeIf { it >= 0.0 && it < Long.MAX_VALUE.toDouble() }?.let { Math.rint(it).toLong() }
}
