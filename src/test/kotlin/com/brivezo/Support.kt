package com.brivezo

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Drives the app as the launcher, the page and a user would: helpers shared by the tests and StartApp.

const val WEB_APP_URL = "https://appassets.androidplatform.net/index.html"

fun launchMain(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

fun <T : View> View.firstOf(type: Class<T>): T? =
  if (type.isInstance(this)) type.cast(this)
  else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).firstOf(type) } }

val Activity.webView: WebView get() = window.decorView.firstOf(WebView::class.java)!!

/** Calls a method of the `Spark` object that MainActivity added to its WebView, as the page does. */
fun WebView.spark(method: String, vararg args: String?) {
  val bridge = shadowOf(this).getJavascriptInterface("Spark")
  bridge.javaClass.declaredMethods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
}

fun request(url: String): WebResourceRequest = object : WebResourceRequest {
  override fun getUrl(): Uri = Uri.parse(url)
  override fun isForMainFrame() = true
  override fun isRedirect() = false
  override fun hasGesture() = false
  override fun getMethod() = "GET"
  override fun getRequestHeaders() = emptyMap<String, String>()
}

/** What the WebView gets when it asks MainActivity's WebViewClient for [url]. */
fun WebView.serve(url: String): WebResourceResponse? = shadowOf(this).webViewClient.shouldInterceptRequest(this, request(url))

fun WebResourceResponse.text(): String = data.bufferedReader().use { it.readText() }

val UpdaterActivity.status: TextView get() = findViewById(R.id.up_status)

/** Runs the main looper until the updater's background work is over (Close is disabled while it runs). */
fun UpdaterActivity.settle(onStatus: (String) -> Unit = {}) {
  val close = findViewById<Button>(R.id.up_btn_close)
  val deadline = System.currentTimeMillis() + 30_000
  var last = ""
  val report = { if (status.text.toString() != last) last = status.text.toString().also(onStatus) }
  do {
    report()
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(10)
  } while (!close.isEnabled && System.currentTimeMillis() < deadline)
  report()
}

fun zipOf(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
  ZipOutputStream(bytes).use { zip -> entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) } }
}.toByteArray()
