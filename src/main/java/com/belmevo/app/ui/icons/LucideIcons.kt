package com.belmevo.app.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.unit.dp

/**
 * Placeholder art: each icon is one solid shape (circle, square, diamond, triangle, bar or cross)
 * at one of four sizes, so icons that stand side by side differ. Arrows and chevrons point their
 * way. Icon tints them like any ImageVector.
 */
private enum class Glyph(val points: List<Pair<Float, Float>>) {
    CIRCLE(emptyList()),
    SQUARE(listOf(-1f to -1f, 1f to -1f, 1f to 1f, -1f to 1f)),
    DIAMOND(listOf(0f to -1f, 1f to 0f, 0f to 1f, -1f to 0f)),
    UP(listOf(0f to -1f, 1f to 0.8f, -1f to 0.8f)),
    DOWN(listOf(-1f to -0.8f, 1f to -0.8f, 0f to 1f)),
    LEFT(listOf(-1f to 0f, 0.8f to -1f, 0.8f to 1f)),
    RIGHT(listOf(-0.8f to -1f, 1f to 0f, -0.8f to 1f)),
    HBAR(listOf(-1f to -0.4f, 1f to -0.4f, 1f to 0.4f, -1f to 0.4f)),
    VBAR(listOf(-0.4f to -1f, 0.4f to -1f, 0.4f to 1f, -0.4f to 1f)),
    CROSS(
        listOf(
            -0.3f to -1f, 0.3f to -1f, 0.3f to -0.3f, 1f to -0.3f, 1f to 0.3f, 0.3f to 0.3f,
            0.3f to 1f, -0.3f to 1f, -0.3f to 0.3f, -1f to 0.3f, -1f to -0.3f, -0.3f to -0.3f,
        ),
    ),
}

private var glyphCount = 0

private fun glyph(name: String, shape: Glyph? = null, autoMirror: Boolean = false): ImageVector {
    val i = glyphCount++
    val kind = shape ?: Glyph.entries[i % Glyph.entries.size]
    val h = 11f - 2f * (i / Glyph.entries.size % 4)
    val path = PathData {
        if (kind == Glyph.CIRCLE) {
            moveTo(12f - h, 12f)
            arcToRelative(h, h, 0f, true, true, 2 * h, 0f)
            arcToRelative(h, h, 0f, true, true, -2 * h, 0f)
        } else {
            kind.points.forEachIndexed { n, (x, y) ->
                if (n == 0) moveTo(12f + x * h, 12f + y * h) else lineTo(12f + x * h, 12f + y * h)
            }
        }
        close()
    }
    return ImageVector.Builder("Lucide.$name", 24.dp, 24.dp, 24f, 24f, autoMirror = autoMirror)
        .addPath(path, fill = SolidColor(Color.Black))
        .build()
}

object LucideIcons {
    val appWindow = glyph("appWindow")
    val arrowRight = glyph("arrowRight", Glyph.RIGHT)
    val arrowUp = glyph("arrowUp", Glyph.UP)
    val audioLines = glyph("audioLines")
    val batteryFull = glyph("batteryFull", Glyph.HBAR)
    val bell = glyph("bell")
    val bellOff = glyph("bellOff")
    val BellRing = glyph("BellRing")
    val BookOpen = glyph("BookOpen")
    val Calendar = glyph("Calendar")
    val CalendarDays = glyph("CalendarDays")
    val check = glyph("check")
    val chevronDown = glyph("chevronDown", Glyph.DOWN)
    val chevronLeft = glyph("chevronLeft", Glyph.LEFT)
    val chevronRight = glyph("chevronRight", Glyph.RIGHT)
    val chevronUp = glyph("chevronUp", Glyph.UP)
    val chevronsUpDown = glyph("chevronsUpDown", Glyph.VBAR)
    val circle = glyph("circle", Glyph.CIRCLE)
    val circleAlert = glyph("circleAlert")
    val circleCheck = glyph("circleCheck")
    val CircleHelp = glyph("CircleHelp")
    val circlePlus = glyph("circlePlus")
    val circleX = glyph("circleX")
    val clipboardList = glyph("clipboardList")
    val clipboardPaste = glyph("clipboardPaste")
    val copy = glyph("copy")
    val cornerDownRight = glyph("cornerDownRight")
    val cpu = glyph("cpu")
    val ellipsis = glyph("ellipsis", Glyph.HBAR)
    val externalLink = glyph("externalLink")
    val eye = glyph("eye")
    val eyeOff = glyph("eyeOff")
    val fileText = glyph("fileText")
    val focus = glyph("focus")
    val folder = glyph("folder")
    val gripVertical = glyph("gripVertical", Glyph.VBAR)
    val hand = glyph("hand")
    val hash = glyph("hash")
    val headset = glyph("headset")
    val History = glyph("History")
    val hourglass = glyph("hourglass")
    val house = glyph("house")
    val home get() = house
    val image = glyph("image")
    val info = glyph("info")
    val keyRound = glyph("keyRound")
    val keyboard = glyph("keyboard")
    val KeyboardOff = glyph("KeyboardOff")
    val laptop = glyph("laptop")
    val Layers = glyph("Layers")
    val Lightbulb = glyph("Lightbulb")
    val listChecks = glyph("listChecks")
    val Locate = glyph("Locate")
    val lockKeyhole = glyph("lockKeyhole")
    val lockKeyholeOpen = glyph("lockKeyholeOpen")
    val maximize = glyph("maximize")
    val messageSquare = glyph("messageSquare")
    val messagesSquare = glyph("messagesSquare")
    val mic = glyph("mic")
    val micOff = glyph("micOff")
    val monitor = glyph("monitor")
    val monitorSmartphone = glyph("monitorSmartphone")
    val Mouse = glyph("Mouse")
    val MousePointerClick = glyph("MousePointerClick")
    val Move = glyph("Move", Glyph.CROSS)
    val network = glyph("network")
    val PanelsTopLeft = glyph("PanelsTopLeft")
    val pause = glyph("pause", Glyph.VBAR)
    val pin = glyph("pin")
    val play = glyph("play", Glyph.RIGHT)
    val plus = glyph("plus", Glyph.CROSS)
    val power = glyph("power")
    val radioTower = glyph("radioTower")
    val refreshCw = glyph("refreshCw")
    val refresh get() = refreshCw
    val rotateCcw = glyph("rotateCcw")
    val rotateCw = glyph("rotateCw")
    val search = glyph("search")
    val send = glyph("send", Glyph.RIGHT)
    val Server = glyph("Server")
    val settings = glyph("settings")
    val share2 = glyph("share2")
    val shield = glyph("shield")
    val shieldCheck = glyph("shieldCheck")
    val smartphone = glyph("smartphone")
    val sparkles = glyph("sparkles")
    val square = glyph("square", Glyph.SQUARE)
    val squareCheck = glyph("squareCheck")
    val terminal = glyph("terminal")
    val trash2 = glyph("trash2")
    val triangleAlert = glyph("triangleAlert", Glyph.UP)
    val userRound = glyph("userRound")
    val userRoundX = glyph("userRoundX")
    val wifiOff = glyph("wifiOff")
    val x = glyph("x", Glyph.CROSS)
    val close get() = x
    val zap = glyph("zap")

    // Capitalised names some callers use for the same icons.
    @JvmField val ArrowUp = arrowUp
    @JvmField val Check = check
    @JvmField val ChevronDown = chevronDown
    @JvmField val ChevronLeft = chevronLeft
    @JvmField val ChevronRight = chevronRight
    @JvmField val ChevronUp = chevronUp
    @JvmField val Circle = circle
    @JvmField val CircleCheck = circleCheck
    @JvmField val CirclePlus = circlePlus
    @JvmField val CircleX = circleX
    @JvmField val Copy = copy
    @JvmField val Eye = eye
    @JvmField val EyeOff = eyeOff
    @JvmField val FileText = fileText
    @JvmField val Folder = folder
    @JvmField val Hand = hand
    @JvmField val House = house
    @JvmField val Keyboard = keyboard
    @JvmField val LockKeyhole = lockKeyhole
    @JvmField val MessageSquare = messageSquare
    @JvmField val Mic = mic
    @JvmField val Monitor = monitor
    @JvmField val Pin = pin
    @JvmField val Play = play
    @JvmField val Plus = plus
    @JvmField val RefreshCw = refreshCw
    @JvmField val Search = search
    @JvmField val Sparkles = sparkles
    @JvmField val Terminal = terminal
    @JvmField val Trash2 = trash2
    @JvmField val TriangleAlert = triangleAlert
    @JvmField val WifiOff = wifiOff
    @JvmField val X = x
    @JvmField val Zap = zap

    /** Icons that flip in right-to-left layouts. */
    object AutoMirrored {
        val arrowRight = glyph("AutoMirrored.arrowRight", Glyph.RIGHT, autoMirror = true)
        val chevronLeft = glyph("AutoMirrored.chevronLeft", Glyph.LEFT, autoMirror = true)
        val chevronRight = glyph("AutoMirrored.chevronRight", Glyph.RIGHT, autoMirror = true)
        val circleHelp = glyph("AutoMirrored.circleHelp", autoMirror = true)
        val externalLink = glyph("AutoMirrored.externalLink", autoMirror = true)
        val messageSquare = glyph("AutoMirrored.messageSquare", autoMirror = true)
        val undo2 = glyph("AutoMirrored.undo2", Glyph.LEFT, autoMirror = true)
        @JvmField val ChevronLeft = chevronLeft
        @JvmField val ChevronRight = chevronRight
        @JvmField val ExternalLink = externalLink
    }
}
