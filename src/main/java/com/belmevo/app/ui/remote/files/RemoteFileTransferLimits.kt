package com.belmevo.app.ui.remote.files

/** File transfer protocol limits. Pure constants, safe to read from any thread. */
object RemoteFileTransferLimits {
    /** Exactly 16 KiB. */
    const val CHUNK_BYTES = 16 * 1024
    /**
     * Equals 2^62, which fits in a signed Long.
     */
    const val MAXIMUM_V2_FILE_BYTES = 4_611_686_018_427_387_904L // 4 EiB
    /**
     * The L makes this Long arithmetic; in Int, 2 GiB (2,147,483,648) would overflow.
     */
    const val MAXIMUM_FILE_BYTES = 2L * 1024 * 1024 * 1024
    const val MAXIMUM_FILES_PER_BATCH = 20
    const val MAXIMUM_PATH_DEPTH = 32
    const val MAXIMUM_RELATIVE_DEPTH = 64
    const val MAXIMUM_NAME_BYTES = 255
    const val MAXIMUM_ABSOLUTE_PATH_BYTES = 4096
    const val MAXIMUM_CONTROL_FRAME_BYTES = 192 * 1024
    const val MAXIMUM_LIST_ENTRIES = 400
    const val MAXIMUM_PAGE_ENTRIES = 400
    const val PAGE_BYTE_BUDGET = 150 * 1024
    /**
     * 24 hours, which is 86,400,000 milliseconds.
     */
    const val PARTIAL_LIFETIME_MILLIS = 24L * 60L * 60L * 1000L
    /** Free space that receiving always leaves on the volume. */
    const val FREE_SPACE_RESERVE_BYTES = 256L * 1024 * 1024

    /** Cadence for a keepalive while hashing a large file. */
    const val HASHING_KEEPALIVE_MILLIS = 2_000L
}
