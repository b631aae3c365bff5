/*
 * Shows a screen that checks a remote manifest for a newer web app version and applies it on
 * request. onCreate reads the manifest URL from the intent, wires the buttons and starts a check
 * unless the URL is empty. startCheck and startUpdate each run WebAppUpdater work on a background
 * thread and post the result to the UI thread, where setState sets the status text, the progress
 * visibility and which buttons are enabled. The busy flag keeps a check and an update from
 * overlapping, and an update counts as applied only when WebAppStore's effective version changes.
 */
package com.brivezo

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import kotlin.concurrent.thread

class UpdaterActivity : ComponentActivity() {

  private var tvStatus: TextView? = null
  private var tvVersions: TextView? = null
  private var pb: ProgressBar? = null
  private var btnRetry: Button? = null
  private var btnUpdate: Button? = null
  private var btnClose: Button? = null

  /**
   * Set and cleared only on the UI thread, so the guards in startCheck and startUpdate see a
   * consistent value.
   */
  private var busy = false
  private var manifestUrl: String = ""
  private var newVersion: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_updater)

    tvStatus = findViewById(R.id.up_status)
    tvVersions = findViewById(R.id.up_versions)
    pb = findViewById(R.id.up_progress)
    btnRetry = findViewById(R.id.up_btn_retry)
    btnUpdate = findViewById(R.id.up_btn_update)
    btnClose = findViewById(R.id.up_btn_close)

    // A missing or blank extra becomes an empty string, which onCreate and startUpdate both treat
    // as unusable.
    manifestUrl = intent?.getStringExtra(EXTRA_MANIFEST_URL)?.trim().orEmpty()

    btnClose?.setOnClickListener { finish() }
    btnRetry?.setOnClickListener { startCheck() }
    btnUpdate?.setOnClickListener { startUpdate() }

    renderVersions()

    // Sem URL do manifest? Não dá pra checar nada.
    if (manifestUrl.isEmpty()) {
      setState(status = "Falha ao buscar atualização.", showProgress = false, canRetry = true, canUpdate = false, canClose = true)
      btnClose?.requestFocus()
      return
    }

    startCheck()
  }

  private fun renderVersions() {
    val atual = WebAppStore.effectiveVersion(this).trim()
    // Shows a dash until a check has returned a non-blank remote version.
    val nova = newVersion?.trim().takeUnless { it.isNullOrEmpty() } ?: "—"
    tvVersions?.text = "Atual: $atual  |  Nova: $nova"
  }

  private fun setState(status: String, showProgress: Boolean, canRetry: Boolean, canUpdate: Boolean, canClose: Boolean) {
    tvStatus?.text = status
    pb?.visibility = if (showProgress) View.VISIBLE else View.GONE
    btnRetry?.isEnabled = canRetry
    btnUpdate?.isEnabled = canUpdate
    btnClose?.isEnabled = canClose
  }

  private fun startCheck() {
    if (busy) return
    busy = true
    // Cleared so the version from an earlier check is not shown while a new one is running.
    newVersion = null
    renderVersions()
    setState(status = "Buscando atualização...", showProgress = true, canRetry = false, canUpdate = false, canClose = false)

    thread {
      val res = WebAppUpdater.checkRemoteVersion(this, manifestUrl)
      runOnUiThread {
        busy = false
        // A failed call and an ok result with no version are both reported as errors, with retry
        // enabled.
        if (!res.ok || res.version.isNullOrEmpty()) {
          newVersion = null
          renderVersions()
          val msg = res.error?.trim().takeIf { !it.isNullOrEmpty() } ?: "Falha ao buscar atualização."
          setState(status = msg, showProgress = false, canRetry = true, canUpdate = false, canClose = true)
          btnRetry?.requestFocus()
          return@runOnUiThread
        }

        val remote = res.version!!.trim()
        newVersion = remote
        renderVersions()

        val current = WebAppStore.effectiveVersion(this).trim()
        val cmp = WebAppStore.compareVersions(remote, current)
        // compareVersions pads missing numeric groups with 0. So remote 2.2 against current 2.2.0
        // gives 0 and counts as up to date, while 2.3 against 2.2.9 gives a positive value and
        // enables the update button.
        if (cmp <= 0) {
          setState(status = "Você já está atualizado.", showProgress = false, canRetry = true, canUpdate = false, canClose = true)
          btnClose?.requestFocus()
        } else {
          setState(status = "Atualização disponível.", showProgress = false, canRetry = true, canUpdate = true, canClose = true)
          btnUpdate?.requestFocus()
        }
      }
    }
  }

  private fun startUpdate() {
    if (busy) return
    if (manifestUrl.isEmpty()) return

    // Captured before the update so the outcome can be judged by whether the effective version
    // changed.
    val currentBefore = WebAppStore.effectiveVersion(this).trim()
    busy = true
    setState(status = "Atualizando...", showProgress = true, canRetry = false, canUpdate = false, canClose = false)

    thread {
      // The progress callback runs on the worker thread, so each message is posted to the UI
      // thread before it touches the view.
      val res = WebAppUpdater.updateFromManifest(this, manifestUrl) { msg ->
        runOnUiThread { tvStatus?.text = msg }
      }

      runOnUiThread {
        busy = false
        if (!res.ok) {
          renderVersions()
          val msg = res.error?.trim().takeIf { !it.isNullOrEmpty() } ?: "Falha ao atualizar."
          // Update stays enabled after a failure so the user can try the update again directly.
          setState(status = msg, showProgress = false, canRetry = true, canUpdate = true, canClose = true)
          btnUpdate?.requestFocus()
          return@runOnUiThread
        }

        val currentAfter = WebAppStore.effectiveVersion(this).trim()
        // effectiveVersion returns the greater of the downloaded version and the bundled base. An
        // update that leaves nothing above the base therefore leaves this value equal to the one
        // captured before.
        if (currentAfter == currentBefore) {
          // Versão efetiva não mudou: já estava atualizado.
          renderVersions()
          setState(status = "Você já está atualizado.", showProgress = false, canRetry = true, canUpdate = false, canClose = true)
          btnClose?.requestFocus()
        } else {
          // Atualização aplicada.
          setResult(Activity.RESULT_OK)
          // RESULT_OK was set just above only in this branch. The new effective version is shown
          // as "Nova" so both labels match.
          newVersion = currentAfter
          renderVersions()
          setState(status = "Atualizado com sucesso.", showProgress = false, canRetry = true, canUpdate = false, canClose = true)
          btnClose?.requestFocus()
        }
      }
    }
  }

  companion object {
    const val EXTRA_MANIFEST_URL = "manifest_url"
  }
}
