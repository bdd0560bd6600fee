/*
 * Robolectric tests of MainActivity's setup around the WebView. They check what the launch loads
 * and evaluates, which origin is trusted, and how links, downloads and load errors are handled.
 * They also check how page permission asks are queued into system prompts, and how the file
 * chooser, JS dialogs, console, back key and debug self-test behave. Each test launches a fresh
 * activity, drives the WebViewClient and WebChromeClient callbacks directly, then checks the
 * Robolectric shadows and the scripts the activity records.
 */
package com.ixbenix.flagmile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Our page's start URL; the tests use it both as the expected load and as the trusted origin.
     */
    private val ours = MainActivity.START

    /** Also README's start command: prints what the launch did. */
    @Test fun start() {
        val a = launch()
        val web = shadowOf(a.web)
        val ua = a.web.settings.userAgentString
        println("MainActivity started; loaded ${web.lastLoadedUrl}")
        println("user agent: $ua")
        println("JavaScript interface BeepsterNative: ${web.getJavascriptInterface("BeepsterNative")?.javaClass?.name}")
        a.openOurPage()
        // Rebuilt here with the same availability checks, so the equality below proves the shim
        // was evaluated unchanged and exactly once.
        val shim = Polyfill.script(Listener.available(a), Ble.available(a))
        println("page started at ${MainActivity.START}: shim evaluated ${a.scripts.count { it == shim }} time(s)")

        assertEquals(ours, web.lastLoadedUrl)
        assertTrue(ua.endsWith(" BeepsterApp/1.0.0"))
        assertTrue(web.getJavascriptInterface("BeepsterNative") is Bridge)
        assertEquals(listOf(shim), a.scripts)
        assertTrue(a.trusted)
        // The content view's first child is a FrameLayout whose first child is the WebView itself,
        // filling the height.
        val root = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        assertSame(a.web, root.getChildAt(0))
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, a.web.layoutParams.height)
        // The battery receiver is registered at launch; BridgeTest checks that destroying the
        // activity removes it.
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED) })
        // Another origin gets no shim and no trust.
        a.client.onPageStarted(a.web, "https://other.example/", null)
        // Trust is dropped, and the scripts list stays at the one shim from our page.
        assertFalse(a.trusted)
        assertEquals(1, a.scripts.size)
    }

    @Test fun navigationAndDownloadsLeaveForOtherApps() {
        val a = launch()
        // A path on our own origin returns false, so WebView loads it in place.
        assertFalse(a.client.shouldOverrideUrlLoading(a.web, req("$ours/page")))
        // Each of these is handed to another app: returning true stops WebView from loading it,
        // and the ACTION_VIEW intent carries the exact URL.
        for (url in listOf("http://app.beepster.example/", "https://app.beepster.example.evil.example/")) {
            assertTrue(a.client.shouldOverrideUrlLoading(a.web, req(url)))
            val out = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, out.action)
            assertEquals(url, out.dataString)
        }
        // Downloads also leave as ACTION_VIEW, even from our own origin.
        shadowOf(a.web).downloadListener.onDownloadStart("$ours/f.gpx", "", "", "", 0)
        assertEquals("$ours/f.gpx", shadowOf(a).nextStartedActivity.dataString)
        // No app takes it: the link is dropped, not the app.
        shadowOf(app).checkActivities(true)
        // With checkActivities on, Robolectric throws when no activity resolves the intent, so
        // getting true back here shows that failure is caught.
        assertTrue(a.client.shouldOverrideUrlLoading(a.web, req("nothing:x")))
    }

    @Test fun offlinePage() {
        val a = launch()
        a.openOurPage()
        val err = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed subresource (mainFrame false) keeps trust and shows no error page.
        a.client.onReceivedError(a.web, req("$ours/img.png", mainFrame = false), err)
        assertTrue(a.trusted)
        assertNull(shadowOf(a.web).lastLoadData)
        // Only a main-frame failure drops trust and loads the offline page.
        a.client.onReceivedError(a.web, req(ours), err)
        assertFalse(a.trusted)
        // WebView shows it as a data: URL, where a '#' not in base64 would start the fragment.
        val shown = shadowOf(a.web).lastLoadData
        // Handles both forms that loadData may have been given, so the test does not depend on
        // which one the activity chose.
        val page = if (shown.encoding == "base64") String(Base64.decode(shown.data, 0)) else shown.data.substringBefore('#')
        assertTrue(page.contains("Can't reach"))
        // The offline page's retry link points back at our start URL.
        assertTrue(page.contains("<a href='$ours'") && page.contains("Try again"))
    }

    /**
     * A PermissionRequest fake that records what was granted or whether it was denied, with no
     * WebView behind it.
     */
    private class MediaAsk(val from: String, private val res: Array<String>) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = res
        override fun grant(r: Array<String>) { granted = r.toList() }
        override fun deny() { denied = true }
    }

    /** Geolocation and microphone for our origin only, one system prompt at a time. */
    @Test fun permissionsThroughOneQueue() {
        val a = launch()
        val chrome = shadowOf(a.web).webChromeClient
        var geo: Boolean? = null
        // A foreign origin's location ask is refused at once, without a prompt.
        chrome.onGeolocationPermissionsShowPrompt("https://other.example") { _, allow, _ -> geo = allow }
        assertEquals(false, geo)
        val foreign = MediaAsk("https://other.example", arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(foreign)
        val videoOnly = MediaAsk(ours, arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        // Video alone from our origin is refused too, and neither refusal reaches a system prompt.
        chrome.onPermissionRequest(videoOnly)
        assertTrue(foreign.denied && videoOnly.denied)
        assertNull(shadowOf(a).lastRequestedPermission)

        // Audio plus video from our origin asks only for RECORD_AUDIO and later grants only the
        // audio resource.
        val mic = MediaAsk(ours, arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(mic)
        // Asked while the microphone prompt is open, so it waits: the last request below is still
        // RECORD_AUDIO.
        chrome.onGeolocationPermissionsShowPrompt(ours) { _, allow, _ -> geo = allow }
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        a.answerPrompt(Manifest.permission.RECORD_AUDIO)
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), mic.granted)
        // The queued location ask prompts only now; coarse alone is enough.
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
        a.answerPrompt(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(true, geo)
        // Already granted: answered at once, no prompt.
        val again = MediaAsk(ours, arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(again)
        assertSame(asked, shadowOf(a).lastRequestedPermission)
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), again.granted)
    }

    @Test fun fileInputGetsThePickersResult() {
        val a = launch()
        val chrome = shadowOf(a.web).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val got = ArrayList<Array<Uri>?>()
        val cb = ValueCallback<Array<Uri>> { got.add(it) }
        // Returning true means the activity keeps the callback and answers it from the picker's
        // result.
        assertTrue(chrome.onShowFileChooser(a.web, cb, params))
        val sent = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, sent.intent.action)
        // A RESULT_OK with one data URI reaches the page as a one-element array.
        shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://x/1")))
        assertEquals(listOf("content://x/1"), got.single()!!.map { it.toString() })
        chrome.onShowFileChooser(a.web, cb, params)
        // A cancelled pick still answers the callback, with null.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(got[1])
    }

    @Test fun dialogsAndConsole() {
        val a = launch()
        val chrome = shadowOf(a.web).webChromeClient
        // Robolectric's JsResult records a cancel (wasCancelled) and passes a confirm on.
        val confirmed = ArrayList<Boolean>()
        // Each JsResult's listener records the confirm's boolean, so a list holding one true means
        // only Save was confirmed.
        fun result() = JsResult { confirmed.add(it.result) }
        val delete = result()
        assertTrue(chrome.onJsConfirm(a.web, ours, "Delete?", delete))
        assertEquals("Delete?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The negative button cancels the JsResult rather than confirming false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(shadowOf(delete).wasCancelled())
        val save = result()
        chrome.onJsConfirm(a.web, ours, "Save?", save)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(true), confirmed)
        val alert = result()
        assertTrue(chrome.onJsAlert(a.web, ours, "Hi", alert))
        // Dismissing the alert without a button also cancels its result, and Save's confirmed
        // result is untouched.
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        idle()
        assertTrue(shadowOf(alert).wasCancelled() && !shadowOf(save).wasCancelled())

        assertTrue(chrome.onConsoleMessage(ConsoleMessage("hello", "app.js", 3, ConsoleMessage.MessageLevel.LOG)))
        // Console messages are logged under BeepsterWeb as "message (source:line)" and reported as
        // handled.
        assertTrue(ShadowLog.getLogsForTag("BeepsterWeb").any { it.msg == "hello (app.js:3)" })
    }

    @Test fun backGoesBackThenMovesTaskToBack() {
        val a = launch()
        // With history, back goes back once in the WebView and the task stays in front.
        shadowOf(a.web).setCanGoBack(true)
        @Suppress("DEPRECATION") a.onBackPressed()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        assertFalse(shadowOf(a).isTaskMovedToBack)
        shadowOf(a.web).setCanGoBack(false)
        // Without history, the task moves to the back and the activity is not finished.
        @Suppress("DEPRECATION") a.onBackPressed()
        assertTrue(shadowOf(a).isTaskMovedToBack)
        assertFalse(a.isFinishing)
    }

    @Test fun debugSelfTestRunsSixSecondsAfterOurPage() {
        // Set before launch, so the activity starts as a debug build.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val a = launch()
        a.client.onPageFinished(a.web, ours)
        // At 5.9 s nothing has been evaluated; 0.2 s more crosses the six-second mark, and the
        // probe runs.
        idle(5_900)
        assertTrue(a.scripts.isEmpty())
        idle(200)
        assertTrue(a.scripts.single().contains("visibilityState"))
        // Whatever JSON the probe returns is logged as is under BeepsterSelfTest.
        shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue("{\"bp\":true}")
        assertTrue(ShadowLog.getLogsForTag("BeepsterSelfTest").any { it.msg == "{\"bp\":true}" })
    }

    @Test fun noSelfTestInAReleaseBuild() {
        val a = launch()
        a.client.onPageFinished(a.web, ours)
        // Without FLAG_DEBUGGABLE, nothing runs even a second past the debug delay.
        idle(7_000)
        assertTrue(a.scripts.isEmpty())
    }
}
