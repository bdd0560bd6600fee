// Stand-in for the WebView provider (a WebView APK), which Robolectric, the host here, lacks:
// FileChooserParams.parseResult asks that provider. Like it, a picked item gives its Uri and a
// cancel gives null.
package com.ixbenix.flagmile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    public static Uri[] parseResult(int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                ? new Uri[] {data.getData()} : null;
    }
}
