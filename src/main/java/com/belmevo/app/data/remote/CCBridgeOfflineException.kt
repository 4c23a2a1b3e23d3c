/*
 * Exception whose message, chosen by L10n.isZh, asks the user to start the bridge.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.util.L10n

class CCBridgeOfflineException : Exception(
    if (L10n.isZh)
        "桥接离线 — 请在 Mac 上运行 belmevo-cc-bridge"
    else
        "Bridge offline — run belmevo-cc-bridge on your Mac",
)
