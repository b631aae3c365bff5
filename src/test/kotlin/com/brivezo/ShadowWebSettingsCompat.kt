package com.brivezo

import android.webkit.WebSettings
import androidx.webkit.WebSettingsCompat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host stand-in, for Robolectric only: it has no WebView APK, so at SDK 35 WebViewFeature reports
 * ALGORITHMIC_DARKENING (a framework feature) while WebSettingsCompat, which asks the APK, throws.
 * Here the call is taken and does nothing, as a WebView without darkening would.
 */
@Implements(WebSettingsCompat::class)
class ShadowWebSettingsCompat {
  companion object {
    @JvmStatic @Implementation
    fun setAlgorithmicDarkeningAllowed(settings: WebSettings, allow: Boolean) {}
  }
}
