/*
 * Builds on-screen key layouts as rows of keys: a modifier row, a character grid and a function
 * and navigation grid. The row and functionKey helpers derive key codes from the private tables.
 * The platform overloads map over the shared lists and return adjusted copies, leaving the base
 * lists unchanged.
 */
package com.belmevo.app.ui.remote

object RemoteComputerKeyboard {
    /**
     * Each modifier has its own single-bit modifier value. The labels use macOS names.
     */
    val modifiers = listOf(
        RemoteComputerKey("Control", 59, modifier = 0x02),
        RemoteComputerKey("Shift", 56, modifier = 0x01),
        RemoteComputerKey("Option", 58, modifier = 0x04),
        RemoteComputerKey("⌘", 55, modifier = 0x08)
    )

    /**
     * Object properties initialize in declaration order, so both tables must stay above letters
     * and functions, which read them while they are built.
     */
    private val letterCodes = mapOf('A' to 0, 'S' to 1, 'D' to 2, 'F' to 3, 'H' to 4, 'G' to 5, 'Z' to 6, 'X' to 7, 'C' to 8, 'V' to 9, 'B' to 11, 'Q' to 12, 'W' to 13, 'E' to 14, 'R' to 15, 'Y' to 16, 'T' to 17, '1' to 18, '2' to 19, '3' to 20, '4' to 21, '6' to 22, '5' to 23, '9' to 25, '7' to 26, '8' to 28, '0' to 29, 'O' to 31, 'U' to 32, 'I' to 34, 'P' to 35, 'L' to 37, 'J' to 38, 'K' to 40, 'N' to 45, 'M' to 46)
    /**
     * Codes for F1 to F12 in order, so Fn uses index n - 1.
     */
    private val functionCodes = listOf(122, 120, 99, 118, 96, 97, 98, 100, 101, 109, 103, 111)

    // macOS virtual key codes for Latin characters, digits, and punctuation.
    val letters = listOf(
        listOf(
            RemoteComputerKey("-", 27, "_"), RemoteComputerKey("=", 24, "+"),
            RemoteComputerKey("[", 33, "{"), RemoteComputerKey("]", 30, "}"),
            RemoteComputerKey("\\", 42, "|"), RemoteComputerKey(";", 41, ":"),
            RemoteComputerKey("'", 39, "\""), RemoteComputerKey(",", 43, "<"),
            RemoteComputerKey(".", 47, ">"), RemoteComputerKey("/", 44, "?")
        ),
        row("1234567890"),
        row("QWERTYUIOP"),
        row("ASDFGHJKL") + RemoteComputerKey("⌫", 51),
        row("ZXCVBNM") + listOf(RemoteComputerKey("Space", 49), RemoteComputerKey("Enter", 36))
        )

    /**
     * Five rows of six keys each. F13 to F15 are written out directly, while F1 to F12 come from
     * functionKey.
     */
    val functions = listOf(
        listOf(RemoteComputerKey("Esc", 53), RemoteComputerKey("Tab", 48), RemoteComputerKey("`", 50, "~"),
            RemoteComputerKey("F13", 105, function = true), RemoteComputerKey("F14", 107, function = true),
            RemoteComputerKey("F15", 113, function = true)),
        listOf(functionKey(1), functionKey(2), functionKey(3), RemoteComputerKey("Ins", 114), RemoteComputerKey("Home", 115), RemoteComputerKey("PgUp", 116)),
        listOf(functionKey(4), functionKey(5), functionKey(6), RemoteComputerKey("Del", 51), RemoteComputerKey("End", 119), RemoteComputerKey("PgDn", 121)),
        listOf(functionKey(7), functionKey(8), functionKey(9), RemoteComputerKey("Caps", 57), RemoteComputerKey("▲", 126), RemoteComputerKey("", 0)),
        listOf(functionKey(10), functionKey(11), functionKey(12), RemoteComputerKey("◀", 123), RemoteComputerKey("▼", 125), RemoteComputerKey("▶", 124))
    )

    /**
     * On platforms other than MacOS, keys are relabeled by modifier bit: Control becomes Ctrl,
     * Option becomes Alt, and ⌘ becomes Win on Windows or Meta otherwise. Shift falls to the else
     * branch and keeps its label; codes never change.
     */
    internal fun modifiers(platform: RemoteTargetPlatform) = modifiers.map { key ->
        if (platform == RemoteTargetPlatform.MacOS) key else key.copy(label = when (key.modifier) {
            0x02 -> "Ctrl"; 0x04 -> "Alt"; 0x08 -> if (platform == RemoteTargetPlatform.Windows) "Win" else "Meta"; else -> key.label
        })
    }

    /**
     * Ins is matched by code and Del by label. On MacOS, code 114 is relabeled Help; on Windows,
     * Del's code changes from 51 to 117.
     */
    internal fun functions(platform: RemoteTargetPlatform) = functions.map { row ->
        row.map { key ->
            when {
                key.code == 114 && platform == RemoteTargetPlatform.MacOS -> key.copy(label = "Help")
                key.label == "Del" && platform == RemoteTargetPlatform.Windows -> key.copy(code = 117)
                else -> key
            }
        }
    }

    /**
     * getValue throws for a character missing from letterCodes, so only mapped uppercase letters
     * and digits may appear; row("QW") gives Q=12 and W=13.
     */
    private fun row(text: String) = text.map { RemoteComputerKey(it.toString(), letterCodes.getValue(it)) }
    /**
     * functionKey(1) reads functionCodes[0], which is 122; numbers outside 1 to 12 throw an index
     * exception.
     */
    private fun functionKey(number: Int) = RemoteComputerKey("F$number", functionCodes[number - 1], function = true)
}
