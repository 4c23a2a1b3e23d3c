package com.belmevo.app.ui.settings

/**
 * Display formatting for the recovery-code entry: accepts the bare 10-char
 * Crockford payload or the dashed `XXXXX-XXXXX` form and renders it back into
 * canonical 5-5 form. Pure.
 */
object RecoveryCodeFormat {
    /** Crockford base32 alphabet: digits plus uppercase minus I, L, O, U. */
    private val alphabet: Set<Char> = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toSet()

    /**
     * Renders [raw] into canonical `AAAAA-AAAAA` form: uppercase, Crockford
     * map I/L->1 and O->0, dropping everything outside the alphabet, capped at
     * 10 chars, dash inserted after 5. Partial input renders quietly while the
     * user types.
     */
    fun format(raw: String): String {
        val payload = StringBuilder()
        for (ch in raw.uppercase()) {
            // Mapping runs before the alphabet check, so I, L and O are kept as digits rather than
            // dropped.
            val mapped = when (ch) {
                'I', 'L' -> '1'
                'O' -> '0'
                else -> ch
            }
            if (mapped in alphabet) payload.append(mapped)
            // Extra input after 10 kept chars is ignored: "abcde fghij k" -> "ABCDE-FGH1J".
            if (payload.length == 10) break
        }
        // With five or fewer chars there is no dash, so partial input never ends in a trailing
        // dash.
        return if (payload.length <= 5) {
            payload.toString()
        } else {
            "${payload.substring(0, 5)}-${payload.substring(5)}"
        }
    }

    /** True when [code] is 11 characters long with exactly 10 of them not a dash. */
    fun isComplete(code: String): Boolean = code.length == 11 && code.count { it != '-' } == 10
}
