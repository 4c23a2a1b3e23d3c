/*
 * A two-value platform enum: MAC or WINDOWS.
 */
package com.belmevo.app.ui.components

enum class InstallPlatform { MAC, WINDOWS }
