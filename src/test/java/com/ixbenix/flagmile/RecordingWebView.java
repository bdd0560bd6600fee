/*
 * Shadows WebView.evaluateJavascript so a test can read every evaluated script in order, through
 * Host's scripts extension.
 */
package com.ixbenix.flagmile;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView shadow, keeping every script the app evaluates, not only the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // Delegating keeps the base shadow's own behaviour, such as its last-script record.
        super.evaluateJavascript(script, callback);
    }
}
