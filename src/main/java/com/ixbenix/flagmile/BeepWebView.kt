package com.ixbenix.flagmile

import android.content.Context
import android.view.View
import android.webkit.WebView

/**
 * The app's one WebView. The page keeps running while the app is in the background: it is never
 * told that the window went away, so timers, audio and location go on and visibilityState stays
 * "visible".
 */
class BeepWebView(context: Context) : WebView(context) {
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(View.VISIBLE)
    }
}
