/*
 * Orders files by their modification timestamp, for use in sorts.
 */
package com.belmevo.app.data.local

import java.io.File

/**
 * 按 lastModified 升序（最旧优先）。
 */
internal class LastModifiedComparator : Comparator<File> {
    /**
     * A missing file reports 0 from lastModified, so it sorts first.
     */
    override fun compare(o1: File, o2: File): Int = compareValues(o1.lastModified(), o2.lastModified())
}
