/*
 * Hosts a single full-screen WebView that loads one fixed HTTPS origin and bridges it to native
 * features: runtime permissions, battery state, file picking, dialogs and outside links. onCreate
 * wires everything once: settings, a script interface, a page shim, the WebView and Chrome
 * clients, and a battery receiver, then loads START. Geolocation and microphone prompts from the
 * page pass an exact origin check first. They then go through a single FIFO queue of
 * runtime-permission asks, so only one system prompt is open at a time. onDestroy tears this down
 * in reverse.
 */
package com.ixbenix.flagmile

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import kotlin.collections.ArrayDeque

/**
 * Single-activity host: one WebView showing the hosted Beepster page.
 * Exact origin checks guard every permission grant and navigation decision.
 */
class MainActivity : Activity() {

    // ---- the one WebView ----------------------------------------------------
    lateinit var web: BeepWebView

    /** True only while the WebView is showing our own origin. */
    @Volatile
    var trusted = false

    /**
     * Created in onCreate before the page loads, so the script interface exists for the first
     * document; destroyed in onDestroy before the WebView.
     */
    private lateinit var bridge: Bridge
    /**
     * The page's pending file-chooser callback; it stays non-null only while the system picker is
     * open and is cleared once answered.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null

    // Permissions: funnel all requests through ONE queue so onRequestPermissionsResult
    // can never be confused by an interleaved mic/geo/notification prompt.
    private class Ask(val perms: Array<String>, val any: Boolean, val cb: (Boolean) -> Unit)
    /**
     * Asks that are waiting for their turn, served oldest first by pump().
     */
    private val asks = ArrayDeque<Ask>()
    /**
     * The ask whose system prompt is open now; non-null blocks pump() from starting another.
     */
    private var current: Ask? = null

    /**
     * Default form: every listed permission must be granted for the callback to get true.
     */
    fun requestPerms(perms: Array<String>, cb: (Boolean) -> Unit) =
        requestPerms(perms, any = false, cb = cb)

    /**
     * Answers at once without queueing when nothing is missing, or, in any-mode, when at least one
     * is already held. Example: fine location missing and coarse granted gives missing.size 1 < 2,
     * so the callback gets true.
     */
    fun requestPerms(perms: Array<String>, any: Boolean, cb: (Boolean) -> Unit) {
        val missing = perms.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty() || (any && missing.size < perms.size)) {
            cb(true); return
        }
        asks.add(Ask(perms, any, cb))
        pump()
    }

    /**
     * Reads the live grant state, so it also reflects grants made by earlier asks in the queue.
     */
    private fun satisfied(a: Ask): Boolean = if (a.any)
        a.perms.any { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    else a.perms.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    private fun pump() {
        if (current != null) return
        val a = asks.removeFirstOrNull() ?: return
        // An earlier ask may have granted this one's permissions while it waited, so it completes
        // without a prompt and the next ask is tried.
        if (satisfied(a)) { a.cb(true); pump(); return }
        current = a
        // Only still-missing permissions are shown in the prompt.
        requestPermissions(a.perms.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }.toTypedArray(), REQ_PERMS)
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, res: IntArray) {
        if (code != REQ_PERMS) { super.onRequestPermissionsResult(code, perms, res); return }
        // The result comes from re-checking grants rather than from res. current is cleared before
        // the callback so a callback that queues a new ask is not blocked.
        current?.let { a -> current = null; a.cb(satisfied(a)) }
        Keeper.apply(this)   // re-check keep-alive state after any permission change
        // Starts the next queued ask, if any, now that the prompt is closed.
        pump()
    }

    // ---- status/nav bar tint ------------------------------------------------
    fun setBars(color: Int) {
        window.statusBarColor = color
        window.navigationBarColor = color
        // Weighted luminance on a 0..255 scale. Example: #FF6A2B gives 76.2 + 62.2 + 4.9 ≈ 143.4,
        // below 150, so the bar icons stay light.
        val lum = Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114
        // Above the threshold the bars count as light, so dark icons are asked for.
        val light = lum > 150.0
        val ic = WindowCompat.getInsetsController(window, window.decorView)
        ic.isAppearanceLightStatusBars = light
        ic.isAppearanceLightNavigationBars = light
        // Matches the WebView background to the bars so no differently coloured strip shows before
        // the page paints.
        web.setBackgroundColor(color)
    }

    /** Evaluates script on the UI thread once the WebView exists. */
    fun js(code: String) = runOnUiThread { if (::web.isInitialized) web.evaluateJavascript(code, null) }

    /** Pushes the battery level (0..100) and charging state to the page. */
    fun pushBattery(i: Intent?) {
        // A null intent, or one with no level, leaves the page value unchanged.
        i ?: return
        val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        if (level < 0) return
        val st = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val charging = st == BatteryManager.BATTERY_STATUS_CHARGING
            || st == BatteryManager.BATTERY_STATUS_FULL
        // Integer percentage, e.g. level 37 of scale 50 gives 74. The __bp guard makes the call do
        // nothing until the page shim has defined it.
        js("window.__bp&&__bp.battery(${level * 100 / scale},$charging)")
    }

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) = pushBattery(i)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The flag test binds as 0 != (flags and FLAG_DEBUGGABLE); web contents debugging and the
        // self-test below run only in debuggable builds.
        val debuggable = 0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        if (debuggable) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        web = BeepWebView(this)
        web.setBackgroundColor(Color.parseColor("#07080b"))
        web.overScrollMode = View.OVER_SCROLL_NEVER

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#07080b"))
            addView(web, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        setContentView(root)

        bridge = Bridge(this)
        // Registered before loadUrl so the first document already sees the BeepsterNative object.
        web.addJavascriptInterface(bridge, "BeepsterNative")

        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // media may start without a user gesture
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            textZoom = 100
            setSupportZoom(false); builtInZoomControls = false
            setSupportMultipleWindows(false)
            cacheMode = WebSettings.LOAD_DEFAULT
            // app marker appended to the stock user agent
            userAgentString = userAgentString + " BeepsterApp/" + try {
                // The package's versionName is appended; any failure falls back to "1".
                packageManager.getPackageInfo(packageName, 0).versionName
            } catch (t: Throwable) { "1" }
        }
        // Don't let the system WebView force-dark over the hosted page's own theme.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING))
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(web.settings, false)
        // Keep the renderer process at important priority, even when not visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        CookieManager.getInstance().setAcceptCookie(true)

        // Page shim injected at document start where supported,
        // otherwise evaluated in onPageStarted.
        val script = Polyfill.script(Listener.available(this), Ble.available(this))
        val hasStart = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        if (hasStart) {
            // The allowed-origin set keeps the shim from being injected into documents of other
            // origins.
            WebViewCompat.addDocumentStartJavaScript(web, script, setOf(ORIGIN))
        }

        web.webViewClient = object : WebViewClient() {
            private fun isOurs(url: String?): Boolean {
                val u = url?.toUri() ?: return false
                // Exact match on scheme and host only; port and path are not looked at.
                return u.scheme == "https" && u.host == HOST
            }

            override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) {
                // Recomputed on every navigation so the flag tracks the page now shown.
                trusted = isOurs(url)
                // Fallback injection only when document-start scripts are unsupported, so the shim
                // is never added twice.
                if (trusted && !hasStart) v.evaluateJavascript(script, null)
            }

            override fun onPageFinished(v: WebView, url: String?) {
                trusted = isOurs(url)
                // debug self-test: report page capabilities, speak once, watch location, log ticks
                if (debuggable && trusted) v.postDelayed({
                    v.evaluateJavascript("""(function(){var r={bp:!!window.__bp,ble:!!navigator.bluetooth,sr:!!window.webkitSpeechRecognition,tts:typeof speechSynthesis.speak,battery:typeof navigator.getBattery,notif:Notification.permission,app:document.documentElement.getAttribute('data-app'),vis:document.visibilityState};
                      try{speechSynthesis.speak(new SpeechSynthesisUtterance('Beepster test'));}catch(e){r.ttsErr=String(e)}
                      try{new Notification('Beepster test','It works',{tag:'t'});}catch(e){r.nErr=String(e)}
                      try{window.__w=navigator.geolocation.watchPosition(function(p){window.__fix=1},function(e){window.__fix=String(e.message)},{enableHighAccuracy:true});}catch(e){r.gErr=String(e)}
                      setInterval(function(){window.__ticks=(window.__ticks||0)+1;if(window.__ticks%5==0)console.log('TICK '+window.__ticks+' '+document.visibilityState+' fix='+window.__fix)},1000);
                      return JSON.stringify(r);})()""") { result ->
                        Log.d("BeepsterSelfTest", result)
                    }
                }, 6_000)
            }

            override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Only a failed main document swaps in the offline page; failed subresources are
                // ignored.
                if (req.isForMainFrame) showOffline()
            }

            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                // Returning false lets the WebView itself load same-host HTTPS links.
                if (u.scheme == "https" && u.host == HOST) return false
                try {
                    // Every other link goes to an outside app; when no app handles it, the
                    // exception is swallowed and the link does nothing.
                    startActivity(Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE))
                } catch (t: Throwable) { /* unhandleable scheme */ }
                // true stops the WebView from loading the link itself.
                return true
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            // Only OUR origin may receive geolocation.
            override fun onGeolocationPermissionsShowPrompt(origin: String, cb: GeolocationPermissions.Callback) {
                @Suppress("DEPRECATION")
                if (origin.removeSuffix("/") != ORIGIN) {
                    cb.invoke(origin, false, false); return
                }
                // any = true, so coarse location alone is enough. retain = false keeps the WebView
                // from remembering the answer, so later prompts ask again.
                requestPerms(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                                     Manifest.permission.ACCESS_COARSE_LOCATION), any = true) { ok ->
                    cb.invoke(origin, ok, false)
                }
            }

            // Mic: exact origin and AUDIO_CAPTURE only; everything else is denied.
            override fun onPermissionRequest(request: PermissionRequest) = runOnUiThread {
                // A request that includes audio together with other resources passes this check,
                // but only audio is granted below.
                val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources
                if (request.origin.toString().removeSuffix("/") != ORIGIN || !audio) {
                    request.deny(); return@runOnUiThread
                }
                requestPerms(arrayOf(Manifest.permission.RECORD_AUDIO)) { ok ->
                    if (ok) request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    else request.deny()
                }
            }

            // File inputs open the system picker.
            override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                // A chooser still open is answered with null first, so the earlier request is not
                // left waiting.
                fileCb?.onReceiveValue(null)
                fileCb = cb
                return try {
                    @Suppress("DEPRECATION")
                    startActivityForResult(params.createIntent(), REQ_FILE); true
                } catch (t: Throwable) { fileCb = null; false }
            }

            // Native alert/confirm dialogs; confirm reports the user's choice.
            override fun onJsAlert(v: WebView, url: String?, message: String?, result: JsResult): Boolean {
                // The page's script stays blocked until the JsResult is confirmed or cancelled, so
                // every exit path of the dialog settles it.
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                // true marks the alert as handled here, so the WebView shows no dialog of its own.
                return true
            }
            override fun onJsConfirm(v: WebView, url: String?, message: String?, result: JsResult): Boolean {
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }
                    .show()
                // Cancel, back and outside taps all report false to the page's confirm().
                return true
            }

            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                Log.d("BeepsterWeb", "${m.message()} (${m.sourceId()}:${m.lineNumber()})")
                // true marks the message handled after it is copied to logcat under BeepsterWeb.
                return true
            }
        }

        // Downloads are handed to an outside app by URL; failures are ignored.
        web.setDownloadListener { url, _, _, _, _ ->
            try { startActivity(Intent(Intent.ACTION_VIEW, url.toUri())) } catch (t: Throwable) { }
        }

        // Battery changes reach the page through pushBattery for as long as the activity lives.
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        web.loadUrl(START)
        Updater.checkOnLaunch(this)
    }

    private fun showOffline() {
        // Cleared because the data: page is not the hosted origin; the Try again link loads START,
        // and onPageStarted sets the flag again.
        trusted = false
        // Base64, since in a data: URL a raw '#' would end the page at the first colour.
        web.loadData(Base64.encodeToString((
            "<html><meta name=viewport content='width=device-width,initial-scale=1'>" +
            "<body style='margin:0;background:#07080b;color:#e8eaf0;font-family:sans-serif;" +
            "display:flex;flex-direction:column;align-items:center;justify-content:center;" +
            "height:100vh;text-align:center;padding:24px;box-sizing:border-box'>" +
            "<h2 style='margin:0 0 8px'>Can't reach Beepster</h2>" +
            "<p style='opacity:.7;margin:0 0 20px'>Check your connection and try again.</p>" +
            "<a href='$START' style='background:#FF6A2B;color:#fff;text-decoration:none;" +
            "padding:12px 28px;border-radius:12px;font-weight:600'>Try again</a></body></html>"
            ).toByteArray(), Base64.NO_PADDING), "text/html", "base64")
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        // parseResult turns a cancelled or empty pick into null; the callback is then cleared so
        // the next chooser starts fresh.
        if (code == REQ_FILE) {
            fileCb?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data))
            fileCb = null
            return
        }
        super.onActivityResult(code, result, data)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // With no history left, the task goes to the background instead of finishing, so the page
        // keeps running.
        if (web.canGoBack()) web.goBack() else moveTaskToBack(true)
    }

    // Keep the running page; just remember the newest intent.
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent) }

    override fun onDestroy() {
        // Wrapped because unregistering a receiver that is not registered throws.
        try { unregisterReceiver(batteryReceiver) } catch (t: Throwable) {}
        Keeper.set(this, false, false)
        // The keep-alive service is stopped along with the activity, after Keeper is given false
        // for both flags.
        stopService(Intent(this, KeepAliveService::class.java))
        bridge.destroy()
        (web.parent as? ViewGroup)?.removeView(web)
        // The view is detached from its parent before destroy().
        web.destroy()
        super.onDestroy()
    }

    companion object {
        const val HOST = "app.beepster.example"
        const val ORIGIN = "https://$HOST"
        const val START = "$ORIGIN/"
        /**
         * Distinct request codes route permission results and file-picker results to their own
         * handlers.
         */
        private const val REQ_PERMS = 77
        private const val REQ_FILE = 55
    }
}
