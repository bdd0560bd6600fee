// Stand-in for the WebView provider (a WebView APK), which Robolectric, the host here, lacks:
// WebViewFeature reports algorithmic darkening as supported while the real call throws, so the
// app's call is a no-op here.
package com.ixbenix.flagmile;

import android.webkit.WebSettings;
import androidx.webkit.WebSettingsCompat;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebSettingsCompat.class)
public class ShadowWebSettingsCompat {
    @Implementation
    public static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {}
}
