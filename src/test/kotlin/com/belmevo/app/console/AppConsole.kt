package com.belmevo.app.console

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.service.PushNotificationService
import com.belmevo.app.startProviders
import com.belmevo.stubs.server.StandInServer
import com.belmevo.stubs.server.ToneSpeech
import com.belmevo.stubs.server.bridge
import com.belmevo.stubs.server.computer
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.io.FileOutputStream
import java.net.URLConnection
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The start console: runs the app with Robolectric as its host, against the stand-in server, and
 * takes one command a line from standard input, printing the visible texts after each:
 *
 *     tap TEXT              tap what shows TEXT (or is described or tagged so), in the window on top
 *                           (an open dialog or sheet) first; `tap TEXT #2` takes the second match
 *     hold TEXT [SECONDS]   press it, hold (1 second unless given) and let go: long-press menus, push-to-talk
 *     type TEXT into FIELD  type into the field that shows or is tagged FIELD (tags print as {tag});
 *                           `type TEXT` types into the focused one
 *     clear FIELD           empty that field
 *     toggle LABEL          flip the switch or checkbox beside LABEL (they print as [on] and [off])
 *     scroll TEXT           scroll until TEXT shows
 *     back                  the back key: closes the dialog or sheet on top, else goes back
 *     open URI              open a link in the app (OAuth callbacks, quanemex://push/...)
 *     share TEXT            share text into the app; `share-file PATH` shares a file
 *     pick [PATH...]        answer the file or photo picker the app opened with these files (as another
 *                           app offers them); `pick` alone cancels it
 *     home                  the home key: the app goes to the background; `recents` brings it back
 *     say TEXT              the phone's microphone hears TEXT (in the stand-in's tone alphabet), now or
 *                           when it next records, then silence; what the phone speaks prints as "says"
 *     grant [PERMISSION...] answer the app's permission request (RECORD_AUDIO, ...; all it asks for
 *                           unless named); `deny [PERMISSION...]` refuses
 *     shot FILE             save a PNG of the screen
 *     texts                 print the visible texts (icons by their <description>; a [...] a window)
 *     wait SECONDS          let time pass (the splash, answers from the server)
 *     quit
 *
 * It does the host's part only: the windows' touches and keys go in as the system delivers them,
 * typing goes through the text fields' semantics as a keyboard's would, and time moves on the
 * main looper, whose frames drive Compose as on a device.
 * Run by JUnitCore (README), not by the test suite, which would give it no standard input.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppConsole {
    private companion object {
        /** What the system's document, file and photo pickers answer. */
        val PICKERS = setOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, MediaStore.ACTION_PICK_IMAGES)
    }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /** The app's activities as the system keeps them, the one shown last. */
    private val stack = mutableListOf<ActivityController<Activity>>()
    private val activity get() = stack.last().get()
    private var answered: ShadowActivity.PermissionsRequest? = null
    /** The system's file or photo picker the app opened and the user has yet to answer. */
    private var picker: Intent? = null
    /** Sent to the background by the home key: the activity on top is stopped. */
    private var away = false
    /** What the microphone hears ([say]), and how much of it it has heard. */
    @Volatile private var words = ByteArray(0)
    private val heard = AtomicInteger()
    /** The phone's speech engine last made, and how much of what it was asked to speak is told. */
    private var engine: TextToSpeech? = null
    private var told = 0

    /** A node shown in the window [window], the [layer]th from the bottom. */
    private class Shown(val node: SemanticsNode, val layer: Int, val window: View)

    // Robolectric has no AndroidKeyStore, which the app's encrypted preferences need.
    init { TestAndroidKeyStore.install() }

    @Test
    fun run() {
        val server = StandInServer.start(port = 0)
        System.setProperty("belmevo.server", server.baseUrl)
        // A ready account to sign in with; signing up in the app works too (the server prints the code).
        server.addAccount("demo@example.com", "demo12345")
        println("[console] stand-in server at ${server.baseUrl}; account demo@example.com, password demo12345")
        // Frames come when time passes, not at once each time one is asked for.
        ShadowChoreographer.setPaused(true)
        // The phone's microphone: what `say` gave it, then silence, at the pace it records (16-bit mono at 16 kHz).
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInBytes / 32L)
                val from = heard.getAndAdd(sizeInBytes)
                for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = words.getOrElse(from + i) { 0 }
                return sizeInBytes
            }
        })
        startProviders(app)
        Robolectric.setupContentProvider(OfferedFiles::class.java, OfferedFiles.AUTHORITY)
        // The launcher activity the manifest names.
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle(1_000)
        printTexts()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val (command, rest) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
            try {
                when (command) {
                    "quit" -> break
                    "tap" -> touch(find(rest).takeIf { onScreen(it.node) } ?: scroll(rest))
                    "hold" -> {
                        val seconds = rest.substringAfterLast(' ').toDoubleOrNull()
                        val what = if (seconds == null) rest else rest.substringBeforeLast(' ')
                        touch(find(what).takeIf { onScreen(it.node) } ?: scroll(what), ((seconds ?: 1.0) * 1000).toLong())
                    }
                    "type" -> {
                        val at = rest.lastIndexOf(" into ")
                        val field = if (at < 0) nodes(hasSetTextAction() and isFocused(), merged = true).firstOrNull() ?: error("no field has focus")
                        else field(rest.substring(at + 6))
                        type(field.node, if (at < 0) rest else rest.substring(0, at))
                    }
                    "clear" -> field(rest).node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(""))
                    "toggle" -> toggle(rest)
                    "scroll" -> scroll(rest)
                    "back" -> windows().last().let { window ->
                        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                            window.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
                        }
                    }
                    "open" -> deliver(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
                    "share" -> deliver(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest))
                    "share-file" -> offer(rest).let { uri ->
                        deliver(Intent(Intent.ACTION_SEND).setType(app.contentResolver.getType(uri)).putExtra(Intent.EXTRA_STREAM, uri))
                    }
                    "pick" -> pick(rest.split(' ').filter { it.isNotBlank() }.map(::offer))
                    "home" -> if (!away) {
                        stack.last().pause().saveInstanceState(Bundle()).stop()
                        away = true
                        println("[console] the app is in the background: recents brings it back")
                    }
                    "recents" -> comeBack()
                    "push" -> {
                        // The stand-in computer's push for its latest session of an engine, as the phone's push service
                        // hands it in.
                        val (engine, email) = rest.split(' ').let { it[0] to it.getOrElse(1) { "demo@example.com" } }
                        val user = server.cloud.of(server.account(email) ?: error("no account $email"))
                        val session = user.bridge(engine).sessions.values.maxByOrNull { it.updatedAt } ?: error("no $engine session")
                        val data = user.computer.push(engine, session)
                        // The shown notifications are kept unordered: the one this push posted is the one not shown before.
                        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
                        val before = notifications.allNotifications
                        Robolectric.setupService(PushNotificationService::class.java)
                            .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach(::putString) }))
                        notifications.allNotifications.firstOrNull { n -> before.none { it === n } }?.let { n ->
                            val link = n.contentIntent?.let { shadowOf(it).savedIntent.data }?.let { " · open $it" }.orEmpty()
                            println("[console] notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} · ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}$link")
                        } ?: println("[console] no notification was posted")
                    }
                    "say" -> ToneSpeech.speak(rest).let { words = it.copyOfRange(44, it.size); heard.set(0) }
                    "grant", "deny" -> answer(rest, command == "grant")
                    "shot" -> shot(File(rest))
                    "texts" -> Unit
                    "wait" -> settle((rest.toDoubleOrNull() ?: 1.0).times(1000).toLong())
                    else -> println("unknown command: $command")
                }
                settle(500)
                if (!follow()) break
            } catch (e: Throwable) {
                println("failed: ${e.message?.lineSequence()?.firstOrNull() ?: e}")
            }
            printTexts()
        }
        server.stop()
    }

    // Lets time pass, in steps: the main looper's clock (frames, the app's handlers) and the real one
    // (the server's answers, delays on other threads) alike.
    private fun settle(millis: Long) {
        var left = millis
        while (left > 0) {
            val step = minOf(left, 50)
            // What fails on the main thread is told, and time goes on (Robolectric's text magnifier can't copy pixels).
            runCatching { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)) }
                .onFailure { println("[console] on the main thread: $it") }
            // Compose lays out a change when its window draws, which Robolectric's windows don't: a layout pass
            // is asked for instead.
            for (root in windows().flatMap(::composeRoots)) if (root.hasPendingMeasureOrLayout) root.view.requestLayout()
            speech()
            Thread.sleep(step)
            left -= step
        }
    }

    // The phone's speech engine: one the app makes is ready, as on a phone, and what it speaks is told.
    private fun speech() {
        val last = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        if (last !== engine) {
            engine = last
            told = 0
            shadowOf(last).onInitListener?.onInit(TextToSpeech.SUCCESS)
        }
        shadowOf(last).spokenTextList.drop(told).forEach { println("[console] the phone says: $it"); told++ }
    }

    // The system's part after what the app did: a finished activity goes, the app's own activities it
    // starts come up, and its requests to other apps and for permissions are told. False once none is left.
    private fun follow(): Boolean {
        while (activity.isFinishing) {
            stack.removeLast().pause().stop().destroy()
            if (stack.isEmpty()) return false.also { println("[console] the app closed") }
            stack.last().restart().resume()
        }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
            if (intent.component?.packageName == app.packageName) deliver(intent)
            else if (intent.action in PICKERS) println("[console] the system's picker opens: pick PATH... answers it").also { picker = intent }
            else println("[console] the app asks the system to open $intent ${intent.data ?: ""}")
        }
        shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }
            ?.let { println("[console] the app asks for ${it.requestedPermissions.joinToString()}: grant or deny") }
        return true
    }

    // As Android hands an intent to the app: the activity that takes it comes up, or, when it runs already,
    // gets it through onNewIntent with those above it closed.
    private fun deliver(intent: Intent) {
        if (intent.component == null) intent.setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo ?: error("no activity of the app takes $intent")
        // A standard activity comes anew each time, unless the intent brings the running one forward.
        val reuse = info.launchMode != ActivityInfo.LAUNCH_MULTIPLE ||
            intent.flags and (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
        val running = stack.indexOfFirst { reuse && it.get().javaClass.name == info.name }
        if (running < 0) return launch(intent.setClassName(app, info.name))
        if (running < stack.lastIndex) {
            stack.removeLast().pause().stop().destroy()
            while (stack.size > running + 1) stack.removeLast().destroy()
            stack.last().restart().resume()
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)
        // The intent brings the app back from the background, having been handed on first (as an OAuth callback).
        comeBack()
    }

    // Brought back from the background as from the recents list: the activity on top starts and resumes.
    private fun comeBack() {
        if (!away) return
        away = false
        stack.last().restart().resume()
        stack.last().windowFocusChanged(true)
    }

    // Started as Android starts it over the one shown, which is paused first and stopped once it is covered
    // (one in the background is stopped already).
    private fun launch(intent: Intent) {
        val below = stack.lastOrNull()?.let { if (away) it else it.pause() }
        val wasAway = away.also { away = false }
        @Suppress("UNCHECKED_CAST")
        val started = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
        // One that finishes as it starts (a share that names its target) leaves the one below shown.
        if (started.get().isFinishing) return started.destroy().let { below?.apply { if (wasAway) restart() }?.resume() }.let { }
        stack += started.start().postCreate(null).resume().visible()
        if (!wasAway) below?.stop()
        settle(100)
        started.windowFocusChanged(true)
    }

    // The picker's answer as the system hands it back: the files chosen (a list where the app may take more
    // than one), or none when cancelled.
    private fun pick(uris: List<Uri>) {
        val request = picker ?: error("no picker is open")
        picker = null
        val chosen = uris.firstOrNull()?.let { first ->
            Intent().setData(first).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply {
                clipData = ClipData.newRawUri(null, first).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
            }
        }
        shadowOf(activity).receiveResult(request, if (chosen == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, chosen)
    }

    // Answers the app's pending permission request as the user does in the system's dialog.
    private fun answer(names: String, grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered } ?: error("the app asks for no permission")
        val chosen = names.split(' ').filter { it.isNotBlank() }.map { if ('.' in it) it else "android.permission.$it" }
            .ifEmpty { request.requestedPermissions.toList() }
        check(request.requestedPermissions.toList().containsAll(chosen)) { "the app asks for ${request.requestedPermissions.joinToString()}" }
        if (grant) shadowOf(app).grantPermissions(*chosen.toTypedArray()) else shadowOf(app).denyPermissions(*chosen.toTypedArray())
        answered = request
        val results = request.requestedPermissions.map { app.checkSelfPermission(it) }.toIntArray()
        // As the system's answer does, the activity may ask again (else its next request is refused at once).
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    }

    // The windows shown, bottom to top: the top activity's and those opened over it (dialogs, sheets, menus).
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews
        .let { it.subList(it.indexOf(activity.window.decorView).coerceAtLeast(0), it.size) }

    private fun composeRoots(view: View): List<ViewRootForTest> =
        if (view is ViewRootForTest) listOf(view) else (view as? ViewGroup)?.children?.flatMap { composeRoots(it) }?.toList().orEmpty()

    // The nodes laid out in the windows shown, the window on top first.
    private fun nodes(matcher: SemanticsMatcher, merged: Boolean = false): List<Shown> = windows().withIndex()
        .flatMap { (layer, window) ->
            composeRoots(window).flatMap { it.semanticsOwner.getAllSemanticsNodes(merged) }
                .filter { it.layoutInfo.isPlaced && matcher.matches(it) }.map { Shown(it, layer, window) }
        }
        .sortedByDescending { it.layer }

    // What takes a tap on the node: it, or the nearest one around it that can be clicked.
    private fun taker(node: SemanticsNode) = generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }

    // What shows TEXT, or is described or tagged so; "TEXT #N" takes the Nth.
    private fun find(arg: String): Shown {
        val (text, nth) = Regex("(.*) #(\\d+)").matchEntire(arg)?.destructured?.let { (t, n) -> t to n.toInt() } ?: (arg to 1)
        // In a window, what is on screen, then what a tap reaches, first.
        val found = nodes(hasText(text) or hasContentDescription(text) or hasTestTag(text))
            .sortedWith(compareByDescending<Shown> { it.layer }.thenByDescending { onScreen(it.node) }.thenByDescending { taker(it.node) != null })
        return found.getOrNull(nth - 1) ?: error(if (found.isEmpty()) "nothing shows \"$text\"" else "\"$text\" shows ${found.size} times")
    }

    // The field that shows or is tagged NAME, its label merged into it, else the one its hint is drawn in.
    private fun field(name: String): Shown {
        val named = hasText(name, substring = true) or hasTestTag(name)
        val fields = nodes(hasSetTextAction(), merged = true)
        return fields.firstOrNull { named.matches(it.node) } ?: nodes(named).firstNotNullOfOrNull { hint ->
            fields.firstOrNull { it.layer == hint.layer && it.node.boundsInWindow.contains(hint.node.boundsInWindow.center) }
        } ?: error("no field \"$name\"")
    }

    // As a keyboard types: the field takes focus, and the text goes in where the cursor is.
    private fun type(field: SemanticsNode, text: String) {
        if (field.config.getOrNull(SemanticsProperties.Focused) != true) field.config[SemanticsActions.RequestFocus].action?.invoke()
        settle(100)
        field.config[SemanticsActions.InsertTextAtCursor].action?.invoke(AnnotatedString(text))
    }

    // A finger on it for [holdMillis]: refused where what takes the tap is disabled.
    private fun touch(shown: Shown, holdMillis: Long = 0) {
        val taker = taker(shown.node)
        check(taker == null || SemanticsProperties.Disabled !in taker.config) { "${texts(shown.node).firstOrNull() ?: "it"} is disabled: a tap does nothing" }
        val at = shown.node.boundsInWindow.center
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            if (action == MotionEvent.ACTION_UP) settle(holdMillis)
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, at.y, 0)
            event.source = InputDevice.SOURCE_TOUCHSCREEN
            shown.window.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    // The label's own switch or checkbox, else the nearest one level with it in its window.
    private fun toggle(label: String) {
        val shown = find(label).takeIf { onScreen(it.node) } ?: scroll(label)
        val bounds = shown.node.boundsInWindow
        if (SemanticsProperties.ToggleableState in shown.node.config) return touch(shown)
        touch(
            nodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState))
                .filter { it.layer == shown.layer && it.node.boundsInWindow.top < bounds.bottom && it.node.boundsInWindow.bottom > bounds.top }
                .minByOrNull { (it.node.boundsInWindow.center - bounds.center).getDistance() } ?: error("no switch or checkbox beside \"$label\""),
        )
    }

    // Drags the lists that hold TEXT until it shows (while it isn't laid out yet, the first list shown,
    // a screen at a time).
    private fun scroll(text: String): Shown {
        var last: Offset? = null
        repeat(40) {
            val shown = runCatching { find(text) }.getOrNull()
            val node = shown?.node
            val at = node?.positionInWindow
            // Come to rest: shown (a tap on a list still moving only stops it), or where no list brings it.
            if (at != null && at == last) return shown.takeIf { onScreen(node) } ?: error("no list brings \"$text\" into view")
            last = at
            if (node == null || !onScreen(node)) {
                val lists = node?.let { generateSequence(it.parent) { n -> n.parent }.filter { n -> SemanticsActions.ScrollBy in n.config }.toList() }
                    ?: listOfNotNull(nodes(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollBy)).firstOrNull()?.node)
                check(lists.isNotEmpty()) { "nothing shows \"$text\"" }
                for (list in lists) {
                    // Where the node lies, clipped away or not.
                    val by = if (node == null) Offset(0f, list.boundsInWindow.height * 0.8f)
                    else node.positionInWindow + Offset(node.size.width / 2f, node.size.height / 2f) - list.boundsInWindow.center
                    list.config[SemanticsActions.ScrollBy].action?.invoke(by.x, by.y)
                }
            }
            settle(300)
        }
        error("\"$text\" doesn't come into view")
    }

    private fun printTexts() {
        val windows = nodes(SemanticsMatcher("any") { true }).filter { onScreen(it.node) }.groupBy { it.layer }
        println(windows.toSortedMap().values.map { shown -> shown.flatMap { texts(it.node) } }.filter { it.isNotEmpty() }
            .joinToString(" ") { "[" + it.joinToString(" | ") + "]" })
    }

    private fun texts(node: SemanticsNode): List<String> = with(node.config) {
        getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(
            getOrNull(SemanticsProperties.EditableText)?.text,
            getOrNull(SemanticsProperties.ContentDescription)?.joinToString()?.let { "<$it>" },
            getOrNull(SemanticsProperties.ToggleableState)?.let { if (it == ToggleableState.On) "[on]" else "[off]" },
            getOrNull(SemanticsProperties.TestTag)?.let { "{$it}" },
        )
    }.filter { it.isNotBlank() }

    // On screen: with some area, and not beyond the screen's edges.
    private fun onScreen(node: SemanticsNode): Boolean {
        val bounds = node.boundsInWindow
        val screen = activity.window.decorView
        return bounds.width > 0 && bounds.height > 0 && bounds.right > 0 && bounds.bottom > 0 &&
            bounds.left < screen.width && bounds.top < screen.height
    }

    // A file as another app's content provider offers it, as a file manager, the gallery or a picker does. Its
    // bytes come through Robolectric's stream supplier: its file descriptors can't be closed on this JVM.
    private fun offer(path: String): Uri {
        val file = File(path).absoluteFile.also { check(it.isFile) { "no file $path" } }
        return Uri.parse("content://${OfferedFiles.AUTHORITY}/" + Uri.encode(file.path))
            .also { shadowOf(app.contentResolver).registerInputStreamSupplier(it) { file.inputStream() } }
    }

    /** Another app's provider of the files [offer] gives: their names, types and sizes. */
    class OfferedFiles : ContentProvider() {
        companion object { const val AUTHORITY = "com.other.files" }
        private fun file(uri: Uri) = File(uri.lastPathSegment!!)
        override fun onCreate() = true
        override fun getType(uri: Uri) = URLConnection.guessContentTypeFromName(file(uri).name) ?: "application/octet-stream"
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
            MatrixCursor(projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                addRow(columnNames.map { if (it == OpenableColumns.SIZE) file(uri).length() else if (it == OpenableColumns.DISPLAY_NAME) file(uri).name else null })
            }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    }

    // The windows shown, drawn over each other where they lie.
    private fun shot(file: File) {
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in windows()) {
            // Placed by their gravity (a dialog in the middle, a sheet at the bottom), as the system does.
            val at = Rect().also { Gravity.apply((window.layoutParams as WindowManager.LayoutParams).gravity, window.width, window.height, Rect(0, 0, screen.width, screen.height), it) }
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path}")
    }
}
