package com.brivezo

import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: launches MainActivity as the launcher does and shows what it loads and serves.
 * With -Dmanifest=URL it also opens the updater from the page's bridge and presses Update.
 *   mvn -B test -Dtest=StartApp [-Dmanifest=http://127.0.0.1:8080/manifest]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test fun start() {
    val main = launchMain()
    val wv = main.get().webView
    println("Loaded:     ${shadowOf(wv).lastLoadedUrl}")
    println("User agent: ${wv.settings.userAgentString}")
    println("Page:       ${wv.serve(WEB_APP_URL)?.text()?.lineSequence()?.first()}")

    val manifest = System.getProperty("manifest") ?: return
    wv.spark("openUpdater", manifest)
    val intent = shadowOf(main.get()).nextStartedActivity
    main.pause().stop()
    val updater = Robolectric.buildActivity(UpdaterActivity::class.java, intent).setup().get()
    updater.settle { println("Updater:    $it") }
    val update = updater.findViewById<Button>(R.id.up_btn_update)
    if (update.isEnabled) {
      update.performClick()
      updater.settle { println("Updater:    $it") }
    }
    main.restart().resume()
    println("Page:       ${wv.serve(WEB_APP_URL)?.text()?.lineSequence()?.first()}")
  }
}
