/*
 * Holds one process's name, CPU percentage and memory in bytes.
 */
package com.belmevo.app.ui.computer

data class ComputerProcess(val name: String, val cpuPercent: Double, val memoryBytes: Double)
