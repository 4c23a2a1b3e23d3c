/*
 * Orders files by last-modified time, oldest first.
 */
package com.belmevo.app.data.local

import java.io.File

private class GrokTranscriptCacheEvictToBudgetComparator : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.lastModified(), b.lastModified())
}
