/*
 * Tests how MainActivity's WebViewClient serves app-assets URLs. release() writes files into a
 * release folder and marks that version current. Each test then launches the activity and asks
 * serve() for URLs. The tests check that release files win over the bundled assets, check each
 * file's MIME type and Cache-Control header, and check which paths resolve or get null.
 */
package com.brivezo

import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebAppServingTest {
  private val ctx: Context = RuntimeEnvironment.getApplication()

  /** A downloaded release above base, as WebAppUpdater leaves it. */
  private fun release(version: String, vararg files: Pair<String, String>) {
    files.forEach { (name, text) -> File(WebAppStore.versionDir(ctx, version), name).apply { parentFile!!.mkdirs() }.writeText(text) }
    WebAppStore.setCurrentVersion(ctx, version)
  }

  @Test fun servesTheReleaseBeforeTheBundledAppWithTypesAndCaching() {
    release("2.0.0", "index.html" to "release page", "app.css" to "b{}", "app.js" to "go()", "logo.png" to "png")
    val wv = launchMain().get().webView

    val page = wv.serve(WEB_APP_URL)!!
    assertEquals("release page", page.text())
    assertEquals("text/html", page.mimeType)
    // The page is never cached, while every other file gets a year-long immutable cache of
    // 31536000 seconds.
    assertEquals("no-cache, no-store, must-revalidate", page.responseHeaders["Cache-Control"])
    // base.json is only bundled: it comes from assets/webapp.
    for ((file, mime) in listOf("app.css" to "text/css", "app.js" to "application/javascript", "logo.png" to "image/png", "base.json" to "application/json")) {
      val response = wv.serve("https://appassets.androidplatform.net/$file")!!
      assertEquals(file, mime, response.mimeType)
      assertEquals(file, "public, max-age=31536000, immutable", response.responseHeaders["Cache-Control"])
    }
  }

  @Test fun pathRules() {
    release("2.0.0", "index.html" to "release page", "assets/app.css" to "b{}")
    File(WebAppStore.releasesDir(ctx), "secret.css").writeText("outside the release")
    val wv = launchMain().get().webView

    // A page path like /tv/live gets the release's index.html, while /missing.txt gets null.
    assertEquals("release page", wv.serve("https://appassets.androidplatform.net/tv/live")!!.text())
    // The extra leading /x/y segments still reach the release's assets/app.css.
    assertEquals("b{}", wv.serve("https://appassets.androidplatform.net/x/y/assets/app.css")!!.text())
    // A .. path climbing out of the release to releasesDir/secret.css is refused with null.
    assertNull(wv.serve("https://appassets.androidplatform.net/x/../../secret.css"))
    assertNull(wv.serve("https://appassets.androidplatform.net/missing.txt"))
  }
}
