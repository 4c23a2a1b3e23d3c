/*
 * Hosts a terminal page in a WebView that is served only from bundled assets and connects it to a
 * TerminalController. Page requests are answered from the resources map. Page messages arrive
 * through a web message listener and are routed by their "type" field to controller calls, the
 * clipboard, links or the password dialog. Controller output goes back to the page through
 * dispatch, which evaluates a script on the page object. The ready flag, set when the page
 * finishes loading, gates both directions, while pageGeneration and controller.callbackGeneration
 * let late callbacks notice that the page or controller has moved on.
 */
package com.belmevo.app.ui.remote.terminal

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.gson.JsonObject
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.remote.RemoteControlApi
import com.belmevo.app.ui.remote.RemoteHost
import java.io.ByteArrayInputStream
import java.util.Base64

/**
 * The close callback is passed to the controller as invalidate and is also called directly when
 * the page asks to close or its render process dies.
 */
class TerminalSurface(
    context: Context,
    api: RemoteControlApi,
    accounts: AccountSubscriptionStore,
    owner: SubscriptionAccount,
    host: RemoteHost,
    private val close: () -> Unit,
) {
    private val resources = TerminalBoundary.resources(context.assets)
    /**
     * Set once in onPageFinished and cleared by destroy; any page start while it is true is
     * treated as a failure.
     */
    private var ready = false
    /**
     * Set only by destroy; message handling, dispatch and the password dialog all check it so
     * nothing acts on a destroyed WebView.
     */
    private var dead = false
    /**
     * Incremented by destroy; dispatch captures it so a script callback or timeout from before
     * destroy does not report failure.
     */
    private var pageGeneration = 1L
    /**
     * Sum of script lengths for dispatches not yet settled. A receive is refused above 16 MiB; for
     * example, with 16,000,000 pending, an 800,000-character script gives 16,800,000, which
     * exceeds 16,777,216 and fails.
     */
    private var pendingJavaScriptBytes = 0
    /**
     * One timeout per unsettled dispatch; its size caps outstanding receive calls at 4,096, and
     * destroy removes every entry from the WebView.
     */
    private val dispatchTimeouts = mutableSetOf<Runnable>()
    /**
     * Non-null while a password dialog is shown; showPassword will not open a second one.
     */
    private var passwordDialog: AlertDialog? = null
    private var passwordField: EditText? = null
    val web: WebView
    val controller: TerminalController

    init {
        demand(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
        web = WebView(context)
        // Controller output reaches the page only through dispatch, so nothing is sent until ready
        // is true.
        controller = TerminalController(
            operations = AccountTerminalOperations(api, accounts, owner),
            host = host,
            makePeer = { AndroidTerminalPeer(context.applicationContext, it) },
            page = { method, body -> dispatch(method, body) },
            invalidate = close,
        )
        web.setBackgroundColor(Color.BLACK)
        web.isSaveEnabled = false
        web.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        // Locks the page down: no storage, file or content access, popups, caching or network
        // loads.
        web.settings.run {
            javaScriptEnabled = true
            domStorageEnabled = false
            databaseEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            cacheMode = WebSettings.LOAD_NO_CACHE
            blockNetworkLoads = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = true
        }
        // Denies every permission request and consumes all console output from the page.
        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                request.deny()
            }
            override fun onConsoleMessage(message: ConsoleMessage): Boolean = true
        }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) throw TerminalFailure()
        // The page posts through the object registered under this name, and only the single listed
        // origin is allowed.
        WebViewCompat.addWebMessageListener(
            web,
            "QuanemexTerminalNative",
            setOf("https://terminal.quanemex.invalid"),
        ) { view, message, source, mainFrame, _ ->
            // Only accept messages from the bundled page's main frame while it is live.
            if (dead || !ready || view != web || !mainFrame ||
                source.scheme != "https" || source.host != "terminal.quanemex.invalid" ||
                source.port !in listOf(-1, 443) ||
                web.url != "https://terminal.quanemex.invalid/index.html" ||
                !controller.isCurrent()
            ) return@addWebMessageListener
            // Captured before parsing and compared again afterwards.
            val generation = pageGeneration
            try {
                val json = TerminalBoundary.message(message.data ?: throw TerminalFailure())
                demand(generation == pageGeneration)
                // An unknown type falls through and does nothing. A missing or non-string field
                // throws and ends in failed(false).
                when (json["type"].asString) {
                    "openLink" -> runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(json["url"].asString)))
                    }
                    "copy" -> (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("Terminal", json["text"].asString))
                    "frame" -> controller.frame(
                        json["channel"].asString,
                        Base64.getDecoder().decode(json["bytes"].asString),
                    )
                    "reconnect" -> controller.connect(true)
                    "challenge" -> showPassword(json["challengeId"].asString)
                    "stop" -> controller.stop(
                        json["ptyId"].asString,
                        json["managerEpoch"].asString,
                        json["stopId"].asString,
                    )
                    "close" -> close()
                }
            } catch (e: Exception) {
                // Any exception from parsing or handling reports a failure with false.
                controller.failed(false)
            }
        }
        // Lets the controller dismiss and clear the dialog itself.
        controller.clearPassword = ::clearPassword
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                val url = request.url.toString()
                // The URL must equal a resource URL exactly, so a query string or fragment finds
                // no key and gets a 403.
                val key = resources.keys.firstOrNull { url == "https://terminal.quanemex.invalid/$it" }
                if (key == null || request.method != "GET") return denied()
                // The content type is picked from the file extension alone; an unknown extension
                // is served as plain text.
                val type = when {
                    key.endsWith(".html") -> "text/html"
                    key.endsWith(".js") -> "application/javascript"
                    key.endsWith(".css") -> "text/css"
                    else -> "text/plain"
                }
                return WebResourceResponse(
                    type,
                    "UTF-8",
                    200,
                    "OK",
                    mapOf("Cache-Control" to "no-store", "X-Content-Type-Options" to "nosniff"),
                    ByteArrayInputStream(resources.getValue(key)),
                )
            }
            // Only the first load of the index page passes. Any other URL, or any load after
            // ready, stops loading and reports failure.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                if (url != "https://terminal.quanemex.invalid/index.html" || ready) {
                    controller.failed(false)
                    web.stopLoading()
                }
            }
            override fun onPageFinished(view: WebView, url: String?) {
                // Ready is set at most once, and only while the controller is still current.
                if (!dead && !ready && url == "https://terminal.quanemex.invalid/index.html" && controller.isCurrent()) {
                    ready = true
                    controller.loaded()
                }
            }
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // The connection is refused instead of being allowed to proceed.
                handler.cancel()
                controller.failed(false)
            }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                controller.failed(false)
            }
            // Returning true tells the WebView the app handled the crash; the surface is torn down
            // and closed.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                destroy()
                close()
                return true
            }
            // Blocks every navigation the page attempts.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true
        }
        web.loadUrl("https://terminal.quanemex.invalid/index.html")
    }

    /**
     * An empty 403 response for anything that is not a known GET resource.
     */
    private fun denied() = WebResourceResponse(
        "text/plain",
        "UTF-8",
        403,
        "Blocked",
        mapOf("Cache-Control" to "no-store"),
        ByteArrayInputStream(ByteArray(0)),
    )

    /**
     * Sends a call to the page. The body's JSON text becomes the argument of a page method, and
     * the script yields true on success or false on a thrown error.
     */
    private fun dispatch(method: String, body: JsonObject) {
        if (dead || !ready) return
        demand(method in setOf("start", "receive", "disconnect", "stopUpdate", "clear"))
        val generation = pageGeneration
        val callbackGeneration = controller.callbackGeneration
        val script = "(()=>{try{window.QuanemexTerminalPage.$method($body);return true}catch(e){return false}})()"
        // Back-pressure applies only to receive; the other methods are never refused here.
        if (method == "receive" && (dispatchTimeouts.size >= 4_096 || pendingJavaScriptBytes + script.length > 16 * 1024 * 1024)) {
            controller.failed(false)
            return
        }
        pendingJavaScriptBytes += script.length
        // Whichever of the timeout or the script callback runs first settles this call.
        var settled = false
        lateinit var timeout: Runnable
        timeout = Runnable {
            dispatchTimeouts.remove(timeout)
            if (settled) return@Runnable
            settled = true
            // Coercion keeps the counter from going below zero.
            pendingJavaScriptBytes = (pendingJavaScriptBytes - script.length).coerceAtLeast(0)
            // Reports failure only if the page and controller generations are unchanged;
            // disconnect and clear may go unanswered.
            if (!dead && pageGeneration == generation && controller.callbackGeneration == callbackGeneration &&
                method !in setOf("disconnect", "clear")) controller.failed(false)
        }
        dispatchTimeouts += timeout
        // A dispatch that gets no callback within 15 seconds is settled by this timeout.
        web.postDelayed(timeout, 15_000)
        try {
            // The result is the script's value as JSON, so only the text "true" counts as success.
            web.evaluateJavascript(script) { result ->
                web.removeCallbacks(timeout)
                dispatchTimeouts.remove(timeout)
                if (settled) return@evaluateJavascript
                settled = true
                // After destroy, or once the page generation has changed, the counter was already
                // reset, so it is left alone.
                if (dead || pageGeneration != generation) return@evaluateJavascript
                pendingJavaScriptBytes = (pendingJavaScriptBytes - script.length).coerceAtLeast(0)
                if (controller.callbackGeneration != callbackGeneration || result == "true" ||
                    method in setOf("disconnect", "clear")) return@evaluateJavascript
                controller.failed(false)
            }
        } catch (e: Exception) {
            // If the evaluation call itself throws, the dispatch is settled at once.
            web.removeCallbacks(timeout)
            dispatchTimeouts.remove(timeout)
            settled = true
            pendingJavaScriptBytes = (pendingJavaScriptBytes - script.length).coerceAtLeast(0)
            if (method !in setOf("disconnect", "clear")) controller.failed(false)
        }
    }

    private fun showPassword(challengeId: String) {
        // A challenge the controller does not know, an already open dialog or a dead surface is
        // ignored.
        if (!controller.hasChallenge(challengeId) || passwordDialog != null || dead) return
        val field = EditText(web.context).apply {
            // Masked input with no suggestions, no extract UI and no personalised keyboard
            // learning.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            isSaveEnabled = false
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            hint = terminalCopy("Computer password", "电脑系统密码")
            isSingleLine = true
        }
        passwordField = field
        val dialog = AlertDialog.Builder(web.context)
            .setTitle(terminalCopy("Verify computer password", "验证电脑系统密码"))
            .setMessage(terminalCopy(
                "Enter the target computer's current system account password. It is not saved and will not unlock its screen.",
                "输入目标电脑当前系统账户的密码。不保存密码，也不会解锁电脑屏幕。",
            ))
            .setView(field)
            .setNegativeButton(terminalCopy("Cancel", "取消")) { _, _ -> clearPassword(); controller.failed(false) }
            .setPositiveButton(terminalCopy("Verify", "验证")) { _, _ ->
                val value = field.text
                // The text is copied into a CharArray without building a String, then cleared from
                // the field. If the controller throws, the array is zero-filled here.
                val password = CharArray(value.length)
                TextUtils.getChars(value, 0, value.length, password, 0)
                value.clear()
                // Cleared before calling the controller, so a later clearPassword leaves this
                // dialog alone.
                passwordField = null
                passwordDialog = null
                try {
                    controller.password(challengeId, password)
                } catch (e: Exception) {
                    password.fill('\u0000')
                    controller.failed(false)
                }
            }
            .setOnCancelListener { clearPassword(); controller.failed(false) }
            .create()
        passwordDialog = dialog
        // FLAG_SECURE is applied both before and after show.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        dialog.show()
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /**
     * The cancel listener is removed first, so dismissing the dialog cannot trigger the failure
     * report.
     */
    fun clearPassword() {
        passwordField?.text?.clear()
        passwordField = null
        passwordDialog?.setOnCancelListener(null)
        passwordDialog?.dismiss()
        passwordDialog = null
    }

    fun destroy() {
        // A second call does nothing. The controller is disposed first, and the generation bump
        // makes pending callbacks stand down.
        if (dead) return
        controller.dispose()
        clearPassword()
        dead = true
        ready = false
        pageGeneration++
        dispatchTimeouts.forEach(web::removeCallbacks)
        dispatchTimeouts.clear()
        pendingJavaScriptBytes = 0
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Removing the listener stops any further page messages before the WebView is
            // destroyed.
            WebViewCompat.removeWebMessageListener(web, "QuanemexTerminalNative")
        }
        web.stopLoading(); web.removeAllViews(); web.destroy()
    }
}
