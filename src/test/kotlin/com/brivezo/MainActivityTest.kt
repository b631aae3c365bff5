/*
 * Robolectric tests that launch MainActivity through launchMain and drive it as the launcher, the
 * page and a user would. They call the Spark bridge by reflection, feed URLs to its WebViewClient,
 * press keys and step the lifecycle. Results are read through shadows: the last loaded URL or
 * evaluated script, the next started activity, and the wake lock. Activities the bridge starts are
 * built from the captured intent to check what they show.
 */
package com.brivezo

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.widget.TextView
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  @Test fun startsFullScreenAndLoadsTheBundledWebApp() {
    val a = launchMain().get()
    val wv = a.webView
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
    assertNotEquals(0, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    assertEquals(WEB_APP_URL, shadowOf(wv).lastLoadedUrl)
    val ua = wv.settings.userAgentString
    // \S+ lets the Android release and the WebView version vary, while the app token, vc=5 and
    // api=35 must match exactly.
    assertTrue(ua, ua.matches(Regex("SparkTVAndroid/1\\.3 vc=5 android=\\S+ api=35 wv=webview/\\S+")))
    assertNotNull(shadowOf(wv).getJavascriptInterface("Spark"))
    assertTrue(wv.serve(WEB_APP_URL)!!.text().contains("Web app 1.0.0"))
  }

  @Test fun exitFinishesFromTheBridgeAndFromSparkExitLinks() {
    val a = launchMain().get()
    a.webView.spark("exitApp")
    assertTrue(a.isFinishing)
    val b = launchMain().get()
    assertTrue(shadowOf(b.webView).webViewClient.shouldOverrideUrlLoading(b.webView, request("spark://exit")))
    assertTrue(b.isFinishing)
  }

  @Test fun openExternalStartsAViewIntentInANewTask() {
    val a = launchMain().get()
    // A blank URL starts nothing, so the queue is still empty when the real call is made.
    a.webView.spark("openExternal", " ")
    assertNull(shadowOf(a).nextStartedActivity)
    a.webView.spark("openExternal", "https://example.org/x")
    val intent = shadowOf(a).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("https://example.org/x", intent.dataString)
    assertNotEquals(0, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
  }

  @Test fun openNativePlayerPlaysTheStreamOncePrepared() {
    val a = launchMain().get()
    a.webView.spark("openNativePlayer", "")
    assertNull(shadowOf(a).nextStartedActivity)
    a.webView.spark("openNativePlayer", "https://cdn.example/live.m3u8")
    val player = Robolectric.buildActivity(NativePlayerActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
    val video = player.window.decorView.firstOf(VideoView::class.java)!!
    assertEquals("https://cdn.example/live.m3u8", shadowOf(video).videoURIString)
    // The test fires the captured prepared listener itself, then checks that this callback started
    // playback.
    shadowOf(video).onPreparedListener.onPrepared(null)
    assertTrue(video.isPlaying)
  }

  @Test fun openRetroOpensTheRetroScreen() {
    val a = launchMain().get()
    a.webView.spark("openRetro")
    val retro = Robolectric.buildActivity(RetroActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
    assertEquals("Retro", retro.window.decorView.firstOf(TextView::class.java)!!.text)
  }

  @Test fun navigationStaysOnTheAppHostsAndSslErrorsCancel() {
    val wv = launchMain().get().webView
    val client = shadowOf(wv).webViewClient
    assertFalse(client.shouldOverrideUrlLoading(wv, request("https://appassets.androidplatform.net/tv")))
    assertFalse(client.shouldOverrideUrlLoading(wv, request("http://remote-app.example/x")))
    assertTrue(client.shouldOverrideUrlLoading(wv, request("https://other.example/")))
    assertTrue(client.shouldOverrideUrlLoading(wv, request("intent://appassets.androidplatform.net/")))
    var cancelled = false
    // A handler that records cancel() shows the client cancels on an SSL error.
    client.onReceivedSslError(wv, object : SslErrorHandler() { override fun cancel() { cancelled = true } }, null)
    assertTrue(cancelled)
  }

  @Test fun backKeysGoToThePageOrCloseFullScreenVideo() {
    val a = launchMain().get()
    val wv = a.webView
    for (key in listOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_ESCAPE)) {
      // Evaluating an empty script resets lastEvaluatedJavascript, so the next read shows only
      // what the key press sent.
      wv.evaluateJavascript("", null)
      assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key)))
      val js = shadowOf(wv).lastEvaluatedJavascript
      // Back, gamepad B and Escape are each consumed and sent to the page as one script. That
      // script calls window.__onAndroidBack() and raises a Back key event and an 'androidback'
      // event.
      assertTrue(js, js.contains("window.__onAndroidBack()") && js.contains("key:'Back'") && js.contains("'androidback'"))
    }
    val video = View(a)
    var hidden = false
    wv.webChromeClient!!.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
    wv.evaluateJavascript("", null)
    // While a custom view is shown, Back closes it instead. The view is detached, the callback
    // fires, and no script reaches the page: the empty reset stays last.
    assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
    assertNull(video.parent)
    assertTrue("the page is told that full screen ended", hidden)
    assertEquals("", shadowOf(wv).lastEvaluatedJavascript)
  }

  @Test fun fullScreenVideoCoversTheWebViewOnce() {
    val a = launchMain().get()
    val wv = a.webView
    val chrome = wv.webChromeClient!!
    val video = View(a)
    chrome.onShowCustomView(video, null)
    // The full-screen view joins the WebView's own parent, and the WebView becomes GONE.
    assertSame(wv.parent, video.parent)
    assertEquals(View.GONE, wv.visibility)
    var refused = false
    // A second show while one is active is refused through its callback.
    chrome.onShowCustomView(View(a), WebChromeClient.CustomViewCallback { refused = true })
    assertTrue(refused)
    chrome.onHideCustomView()
    assertNull(video.parent)
    assertEquals(View.VISIBLE, wv.visibility)
  }

  @Test fun pageSignalsLocksAndStateFollowTheLifecycle() {
    val controller = launchMain()
    val wv = controller.get().webView
    // The trim level passed in comes back verbatim in the detail of a 'native-trim-memory' event
    // sent to the page.
    controller.get().onTrimMemory(10)
    assertTrue(shadowOf(wv).lastEvaluatedJavascript.contains("'native-trim-memory',{detail:{level:10}}"))
    shadowOf(wv).webViewClient.onPageFinished(wv, WEB_APP_URL)
    assertTrue(shadowOf(wv).lastEvaluatedJavascript.contains("window.__spark_perf_css = true"))

    val wakeLock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(wakeLock.isHeld)
    controller.pause().stop()
    assertFalse(wakeLock.isHeld)

    controller.start().resume()
    shadowOf(wv).pushEntryToHistory("$WEB_APP_URL#/live") // the page navigated; Robolectric's WebView records no history itself
    // recreate() rebuilds the activity, and the new WebView must come back at the saved history
    // entry, not at the start URL.
    controller.recreate()
    val restored = controller.get().webView
    assertEquals("$WEB_APP_URL#/live", restored.copyBackForwardList().currentItem?.url)
  }
}
