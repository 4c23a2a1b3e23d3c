package com.belmevo.app.ui.codex

/**
 * Builds an HTML page that places untrusted source in an iframe through srcdoc. A
 * Content-Security-Policy meta tag blocks network connections and allows only inline scripts and
 * styles, plus data and blob media. The iframe sandbox grants only allow-scripts, so its content
 * runs with an opaque origin. networkHardening is a script string that replaces the WebRTC peer
 * connection constructors with undefined.
 */
internal object AgentSafeHtmlDocument {
    /**
     * Because the property is non-writable and non-configurable, later page scripts cannot restore
     * the constructors.
     */
    val networkHardening = """for (const name of ['RTCPeerConnection', 'webkitRTCPeerConnection']) {
  Object.defineProperty(globalThis, name, {value: undefined, writable: false, configurable: false});
}"""

    fun wrap(source: String): String {
        // Escape for the srcdoc attribute; "&" goes first so the entities added
        // afterwards are not escaped again.
        val escaped = source
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
        // The outer page is fixed at the viewport size with overflow hidden, and the borderless
        // iframe fills it completely.
        return "<!doctype html><html><head><meta charset=\"utf-8\">\n" +
            "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; " +
            "script-src 'unsafe-inline'; style-src 'unsafe-inline' data:; " +
            "img-src data: blob:; font-src data:; media-src data: blob:; " +
            "connect-src 'none'; worker-src 'none'; object-src 'none'; frame-src about:; " +
            "base-uri 'none'; form-action 'none'\">\n" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
            "<style>html,body{margin:0;width:100%;height:100%;overflow:hidden}" +
            "iframe{border:0;width:100%;height:100%;display:block}</style>\n" +
            "</head><body><iframe sandbox=\"allow-scripts\" referrerpolicy=\"no-referrer\" srcdoc=\"" +
            escaped +
            "\"></iframe></body></html>"
    }
}
