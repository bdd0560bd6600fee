package com.ixbenix.flagmile;

import android.webkit.WebSettings;
import androidx.webkit.WebSettingsCompat;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Robolectric's WebView has no WebView APK behind it, so WebViewFeature reports
 * algorithmic darkening as supported while the real call throws. The app's call is a no-op here.
 */
@Implements(WebSettingsCompat.class)
public class ShadowWebSettingsCompat {
    @Implementation
    public static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {}
}
