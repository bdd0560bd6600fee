package com.ixbenix.flagmile

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.time.Duration

/** MainActivity launched as Android launches it: create, start, resume. */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val app get() = RuntimeEnvironment.getApplication()
val MainActivity.scripts: MutableList<String> get() = Shadow.extract<RecordingWebView>(web).scripts
val MainActivity.client: WebViewClient get() = shadowOf(web).webViewClient
val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("BeepsterNative") as Bridge

/** Our page starts loading, as the WebView reports it. */
fun MainActivity.openOurPage() = client.onPageStarted(web, MainActivity.START, null)

/** Runs the main looper's due work, after moving its clock on by [ms]. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).run { idleFor(Duration.ofMillis(ms)); idle() }

fun req(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * Answers the pending system permission prompt the way Android delivers it (through
 * dispatchActivityResult, which also ends the pending request), granting [grant].
 */
fun MainActivity.answerPrompt(vararg grant: String) {
    val ask = shadowOf(this).lastRequestedPermission
    if (grant.isNotEmpty()) shadowOf(app).grantPermissions(*grant)
    val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, ask.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
            ask.requestedPermissions.map { if (it in grant) 0 else -1 }.toIntArray())
    shadowOf(this).internalCallDispatchActivityResult("@android:requestPermissions:", ask.requestCode, Activity.RESULT_OK, data)
}
