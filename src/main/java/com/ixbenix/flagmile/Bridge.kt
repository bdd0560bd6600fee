package com.ixbenix.flagmile

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * The page's JavaScript interface, added as BeepsterNative. Calls arrive on a WebView thread, and
 * each does nothing unless our own page is showing (MainActivity.trusted). Answers and pushes go
 * back to the page through window.__bp, which Polyfill defines.
 */
class Bridge(private val act: MainActivity) {
    private val ble = Ble(act, act::requestPerms, { id, ok, data ->
        act.js("window.__bp&&__bp.reply($id,$ok,${JSONObject.quote(data)})")
    }, act::js)

    private val listener = Listener(act, { cb ->
        act.requestPerms(arrayOf(Manifest.permission.RECORD_AUDIO), cb)
    }, { type, text, final ->
        act.js("window.__bp&&__bp.speech(${JSONObject.quote(type)},${JSONObject.quote(text)},$final)")
    })

    init {
        listener.restoreSounds()
    }

    // ---- Bluetooth LE: each answer comes back by the page's call id ----
    @JavascriptInterface
    fun bleRequest(id: Int, servicesJson: String) { if (act.trusted) ble.request(id, servicesJson) }

    @JavascriptInterface
    fun bleConnect(id: Int, addr: String) { if (act.trusted) ble.connect(id, addr) }

    @JavascriptInterface
    fun bleHas(id: Int, addr: String, svc: String, chr: String) { if (act.trusted) ble.has(id, addr, svc, chr) }

    @JavascriptInterface
    fun bleNotify(id: Int, addr: String, svc: String, chr: String) { if (act.trusted) ble.notify(id, addr, svc, chr) }

    @JavascriptInterface
    fun bleRead(id: Int, addr: String, svc: String, chr: String) { if (act.trusted) ble.read(id, addr, svc, chr) }

    @JavascriptInterface
    fun bleDisconnect(addr: String) { if (act.trusted) ble.disconnect(addr) }

    // ---- speech recognition ----
    @JavascriptInterface
    fun srStart(lang: String, interim: Boolean, continuous: Boolean) {
        if (act.trusted) listener.start(lang, interim, continuous)
    }

    @JavascriptInterface
    fun srStop() { if (act.trusted) listener.stop() }

    @JavascriptInterface
    fun srAbort() { if (act.trusted) listener.abort() }

    // ---- battery, bars, keep-alive, updates ----
    /** Pushes the current battery state (the sticky ACTION_BATTERY_CHANGED). */
    @JavascriptInterface
    fun battery() {
        if (act.trusted) act.pushBattery(act.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)))
    }

    /** A page colour such as "#07080b"; one that does not parse is ignored. */
    @JavascriptInterface
    fun setBars(color: String) {
        if (act.trusted) act.runOnUiThread { runCatching { Color.parseColor(color) }.onSuccess(act::setBars) }
    }

    @JavascriptInterface
    fun keepAlive(location: Boolean, microphone: Boolean) {
        if (act.trusted) Keeper.set(act, location, microphone)
    }

    @JavascriptInterface
    fun checkUpdate() { if (act.trusted) act.runOnUiThread { Updater.checkNow(act) } }

    fun destroy() {
        ble.destroy()
        listener.destroy()
    }
}
