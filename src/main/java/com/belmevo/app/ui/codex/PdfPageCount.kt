package com.belmevo.app.ui.codex

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

/** Counts a PDF's pages without rendering any of them; 0 when the file cannot be read. */
internal fun pdfPageCount(path: String): Int = runCatching {
    // Both the descriptor and the renderer are closed by use; any exception from opening or
    // parsing yields 0.
    ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { it.pageCount }
    }
}.getOrDefault(0)
