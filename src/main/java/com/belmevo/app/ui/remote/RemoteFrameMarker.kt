/*
 * Reads a 64-bit code drawn as pairs of light and dark cells in a frame's luma plane and returns
 * the 32-bit id it carries. detect checks bounds, picks a cell size and tries three corner copies.
 * decodeCopy reads each cell pair through average, then checks the leading marker and a CRC-16
 * over the id. An id is returned only when two copies agree.
 */
package com.belmevo.app.ui.remote

import java.nio.ByteBuffer
import kotlin.math.abs

internal object RemoteFrameMarker {
    private const val Marker = 0xD35AL

    fun detect(
        luma: ByteBuffer,
        width: Int,
        height: Int,
        stride: Int,
    ): Long? {
        // Rejects frames too small for the grid, and frames whose last row would read past the
        // buffer's remaining bytes.
        if (width < 128 ||
            height < 64 ||
            stride < width ||
            width > 16_384 ||
            height > 16_384 ||
            (height - 1L) * stride + width > luma.remaining()
        ) return null
        // With 8-pixel cells a copy spans 128x64 pixels; with 4-pixel cells it spans 64x32.
        val cell = if (width >= 256 && height >= 128) 8 else 4
        // The marker is drawn in three corners; at least two copies must agree.
        val marks = listOf(
            0 to 0,
            width - (cell * 16) to 0,
            0 to height - (cell * 8),
        )
        val ids = marks.mapNotNull { (x, y) -> decodeCopy(luma, stride, x, y, cell) }
        // With three copies, at most one id can reach a count of two.
        return ids.groupingBy { it }.eachCount().entries.firstOrNull { it.value >= 2 }?.key
    }

    private fun decodeCopy(
        data: ByteBuffer,
        stride: Int,
        originX: Int,
        originY: Int,
        cell: Int,
    ): Long? {
        var payload = 0L
        // Each bit is a pair of adjacent cells; the brighter side gives the bit value.
        repeat(64) { bit ->
            val dataIndex = bit % 8
            val row = bit / 8
            // Each row holds 8 pairs, 16 cells wide. Because bits are shifted in at the low end,
            // bit 0 (the top-left pair) ends up as the most significant bit.
            val dataX = originX + (dataIndex * cell * 2)
            val y = originY + (row * cell)
            val first = average(data, stride, dataX, y, cell)
            val second = average(data, stride, dataX + cell, y, cell)
            // One pair with too little contrast rejects the whole copy.
            if (abs(first - second) < 48) return null
            payload = (payload shl 1) or if (first > second) 1L else 0L
        }
        // Layout: 16-bit marker, 32-bit id, 16-bit checksum.
        if (payload ushr 48 != Marker) return null
        val id = (payload ushr 16) and 0xFFFF_FFFFL
        if ((payload and 0xFFFF).toInt() != crc16(id)) return null
        return id
    }

    private fun average(
        data: ByteBuffer,
        stride: Int,
        x: Int,
        y: Int,
        cell: Int,
    ): Int {
        var sum = 0
        var samples = 0
        val position = data.position()
        // Skip the one-pixel border of the cell to avoid edge blur.
        for (py in y + 1..<y + cell - 1) for (px in x + 1..<x + cell - 1) {
            // Indexes are absolute from the buffer's position, which stays unchanged. A 4-pixel
            // cell averages 4 pixels; an 8-pixel cell averages 36.
            sum += data[py * stride + position + px].toInt() and 0xFF
            samples += 1
        }
        return sum / samples
    }

    private fun crc16(id: Long): Int {
        var crc = 0xFFFF
        // Covers the two marker bytes, then the id's four bytes with the most significant byte
        // first.
        listOf(0xD3, 0x5A, (id ushr 24).toInt(), (id ushr 16).toInt(), (id ushr 8).toInt(), id.toInt())
            .forEach { byte ->
                crc = crc xor ((byte and 0xFF) shl 8)
                repeat(8) {
                    crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
                    crc = crc and 0xFFFF
                }
            }
        return crc
    }
}
