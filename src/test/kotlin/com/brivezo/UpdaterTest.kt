/*
 * Robolectric tests of the web-app update flow over loopback HTTP. Some runs use UpdateServer,
 * which serves a signed manifest and a ZIP. Others use a local server whose answer each test
 * supplies from the request's query. The tests drive UpdaterActivity through the page's
 * openUpdater bridge, or call WebAppUpdater.updateFromManifest directly. Results come from the
 * status text and buttons, the returned error, and WebAppStore's releases folder and recorded
 * current version.
 */
package com.brivezo

import UpdateServer
import android.app.Activity
import android.content.Context
import android.widget.Button
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
  private val ctx: Context = RuntimeEnvironment.getApplication()
  /**
   * Every server started here is recorded so stopServers can stop it after each test and free its
   * port.
   */
  private val servers = mutableListOf<HttpServer>()

  @After fun stopServers() = servers.forEach { it.stop(0) }

  /** The update server stand-in (stubs/UpdateServer.java) serving [version]. */
  private fun updateServer(version: String, zip: ByteArray = zipOf("index.html" to "<p>Web app $version</p>")): String =
    UpdateServer.start(0, version, zip).let { servers += it; "http://127.0.0.1:${it.address.port}/manifest" }

  /** A server of the test's own, for answers the stand-in never gives. */
  private fun server(answer: (query: String?) -> Pair<Int, ByteArray>): String {
    // Port 0 lets the OS pick a free loopback port; the returned URL is built from the port
    // actually bound.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    // rawQuery is null for the manifest request and set for the archive request (?zip=V), so one
    // answer function can tell the two apart.
    server.createContext("/") { exchange ->
      val (code, body) = answer(exchange.requestURI.rawQuery)
      exchange.sendResponseHeaders(code, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    servers += server
    return "http://127.0.0.1:${server.address.port}/manifest"
  }

  private fun openUpdater(main: MainActivity, manifestUrl: String): UpdaterActivity {
    main.webView.spark("openUpdater", manifestUrl)
    // settle() runs the looper until the first manifest check ends, so the status is final when
    // the test reads it.
    return Robolectric.buildActivity(UpdaterActivity::class.java, shadowOf(main).nextStartedActivity).setup().get().apply { settle() }
  }

  /**
   * Runs an update with a no-op progress callback and keeps only its error message.
   */
  private fun update(manifestUrl: String) = WebAppUpdater.updateFromManifest(ctx, manifestUrl) {}.error

  @Test fun checkTellsWhetherAnUpdateIsAvailable() {
    val main = launchMain().get()
    val newer = openUpdater(main, updateServer("2.0.0"))
    assertEquals("Atualização disponível.", newer.status.text)
    assertTrue(newer.findViewById<Button>(R.id.up_btn_update).isEnabled)
    assertEquals("Atual: 1.0.0  |  Nova: 2.0.0", newer.findViewById<TextView>(R.id.up_versions).text)

    val same = openUpdater(main, updateServer("1.0.0"))
    assertEquals("Você já está atualizado.", same.status.text)
    assertFalse(same.findViewById<Button>(R.id.up_btn_update).isEnabled)

    // A blank URL starts no activity, and an UpdaterActivity built without an intent reports the
    // fetch failure.
    main.webView.spark("openUpdater", " ")
    assertNull(shadowOf(main).nextStartedActivity)
    assertEquals("Falha ao buscar atualização.", Robolectric.buildActivity(UpdaterActivity::class.java).setup().get().status.text)
  }

  @Test fun updateInstallsTheReleaseAndTheAppServesIt() {
    val controller = launchMain()
    val main = controller.get()
    val updater = openUpdater(main, updateServer("2.0.0"))
    // Main is stopped while the update runs, then restarted below to check that it serves the new
    // release.
    controller.pause().stop()
    updater.findViewById<Button>(R.id.up_btn_update).performClick()
    updater.settle()

    assertEquals("Atualizado com sucesso.", updater.status.text)
    assertEquals(Activity.RESULT_OK, shadowOf(updater).resultCode)
    assertTrue(File(WebAppStore.releasesDir(ctx), "2.0.0/index.html").isFile)
    assertEquals("2.0.0", WebAppStore.currentVersion(ctx))

    // After about:blank, a later WEB_APP_URL load can only come from the restart reloading the
    // page.
    main.webView.loadUrl("about:blank")
    controller.restart().resume()
    assertEquals(WEB_APP_URL, shadowOf(main.webView).lastLoadedUrl)
    assertEquals("<p>Web app 2.0.0</p>", main.webView.serve(WEB_APP_URL)!!.text())
  }

  @Test fun startKeepsOnlyADownloadedReleaseAboveBase() {
    // A recorded release equal to base 1.0.0 is not above base, so launching clears the record and
    // deletes its folder.
    WebAppStore.versionDir(ctx, "1.0.0").mkdirs()
    WebAppStore.setCurrentVersion(ctx, "1.0.0")
    launchMain()
    assertNull(WebAppStore.currentVersion(ctx))
    assertEquals(0, WebAppStore.releasesDir(ctx).list()!!.size)

    // A recorded version whose folder is missing is cleared too, and the effective version falls
    // back to base 1.0.0.
    WebAppStore.setCurrentVersion(ctx, "3.0.0") // its folder is gone
    launchMain()
    assertNull(WebAppStore.currentVersion(ctx))
    assertEquals("1.0.0", WebAppStore.effectiveVersion(ctx))

    // With 2.0.0 current, launching keeps its folder and deletes the other release, 1.5.0.
    listOf("2.0.0", "1.5.0").forEach { WebAppStore.versionDir(ctx, it).mkdirs() }
    WebAppStore.setCurrentVersion(ctx, "2.0.0")
    launchMain()
    assertEquals(listOf("2.0.0"), WebAppStore.releasesDir(ctx).list()!!.toList())
    assertEquals("2.0.0", WebAppStore.effectiveVersion(ctx))

    // Parts compare as numbers (10 > 9), and missing trailing parts count as zero, so 2.2 equals
    // 2.2.0.
    assertEquals(1, WebAppStore.compareVersions("2.10", "2.9.5"))
    assertEquals(0, WebAppStore.compareVersions("2.2", "2.2.0"))
  }

  @Test fun manifestErrorsAreReportedAndNothingIsInstalled() {
    val signed = URL(updateServer("2.0.0")).readText()
    // Only the version in the genuine manifest is changed, so sha256 and sig stay the same but the
    // signature over the sha256 and version lines no longer matches.
    assertEquals("Assinatura inválida.", update(server { 200 to signed.replace("\"2.0.0\"", "\"9.0.0\"").toByteArray() }))
    assertEquals("Sem build publicada.", update(server { 200 to """{"ok":false,"error":"Sem build publicada."}""".toByteArray() }))
    assertEquals("Falha HTTP 503 ao buscar manifest: manutenção", update(server { 503 to "manutenção".toByteArray() }))
    assertNull(WebAppStore.currentVersion(ctx))
  }

  @Test fun badArchivesAreRefused() {
    val signed = URL(updateServer("2.0.0")).readText()
    // The manifest request gets the real manifest, but the archive request gets a different ZIP,
    // so the digest check fails.
    assertEquals("SHA-256 não confere.", update(server { q -> 200 to if (q == null) signed.toByteArray() else zipOf("index.html" to "other") }))
    assertEquals("Build inválida: index.html ausente.", update(updateServer("2.0.0", zipOf("app.js" to "go()"))))
    // An entry named ../x would land outside the release folder, so extraction is refused and no x
    // appears in releases.
    assertEquals("Falha ao extrair ZIP.", update(updateServer("2.0.0", zipOf("index.html" to "ok", "../x" to "escaped"))))
    assertFalse(File(WebAppStore.releasesDir(ctx), "x").exists())
    assertNull(WebAppStore.currentVersion(ctx))
  }
}
