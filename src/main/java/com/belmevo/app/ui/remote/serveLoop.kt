/*
 * Reads one signaling socket until this session stops owning it, after launching its writer and,
 * for dedicated sockets, a keep-alive pinger. Receipts clear the matching pending receipt, Close
 * throws HostClosed, and control signals are skipped; other signals go to onSignal.
 */
package com.belmevo.app.ui.remote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun RemoteSessionSignaling.serveLoop(scope: CoroutineScope, dedicated: Boolean,
        socket: RemoteSignalSocket) {
        scope.launch { writeSignal(socket) }
        if (dedicated) scope.launch { keepAlive(socket) }
        wakeWriter.trySend(Unit)
        while (owns(socket)) {
            val text = socket.receive()
            // Rechecked after the suspending receive, so text that arrives after the socket stops
            // being owned is dropped.
            if (!owns(socket)) return
            val signal = RemoteSignalCodec.decode(text)
            val receipt = RemoteSignalDelivery.receipt(text)
            if (receipt != null) {
                synchronized(lock) {
                    // Only an accepted receipt whose id matches the pending one clears it; other
                    // receipts are ignored.
                    if (receipt is RemoteSignalReceipt.Accepted && receipt.deliveryId == pendingReceipt) {
                        pendingReceipt = null
                    }
                }
                continue
            }
            if (signal is RemoteSignal.Close) throw RemoteSessionSignaling.HostClosed(signal.reason)
            if (signal == RemoteSignal.Ignored || signal == RemoteSignal.RoomReady ||
                signal is RemoteSignal.SessionOffered || signal is RemoteSignal.Join ||
                signal is RemoteSignal.Leave || signal is RemoteSignal.NatPunch) continue
            // A changed offer resets the replay, and any description clears pending signals and
            // the awaited receipt.
            if (signal is RemoteSignal.Description) synchronized(lock) {
                if (signal != lastOffer) {
                    replay = RemoteHandshakeReplay()
                    lastOffer = signal
                }
                pending.clear()
                pendingReceipt = null
            }
            if (owns(socket)) onSignal(signal)
        }
    }
