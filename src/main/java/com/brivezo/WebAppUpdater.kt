/*
 * Installs a web app build described by a remote JSON manifest. fetchManifest downloads the
 * manifest, requires ok=true and non-empty version, sha256, sig and sig_alg, checks the signature
 * through UpdateSignature, and derives the ZIP address from the manifest URL. updateFromManifest
 * compares that version with WebAppStore's, downloads the ZIP to the cache, checks its SHA-256,
 * extracts it into a staging folder and then moves it into the version folder. It then records the
 * new version and prunes other releases. lastFetchError and lastDownloadError are shared fields
 * that the fetch and download helpers reset and fill, and the caller reads them right after a
 * failed call.
 */
package com.brivezo

import android.content.Context

import java.io.BufferedInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import org.json.JSONObject

object WebAppUpdater {
  /**
   * In every failure this code returns, ok is false and error holds a message; a success carries
   * the resulting version instead.
   */
  data class Result(val ok: Boolean, val version: String? = null, val error: String? = null)

  /**
   * Fetches and verifies the manifest only, with no download, and reports its version.
   */
  fun checkRemoteVersion(ctx: Context, manifestUrl: String): Result {
    val manifest = fetchManifest(ctx, manifestUrl) ?: return Result(false, error = lastFetchError ?: "Falha ao buscar manifest.")
    return Result(true, version = manifest.version)
  }

  fun updateFromManifest(ctx: Context, manifestUrl: String, onStatus: (String) -> Unit): Result {
    val manifest = fetchManifest(ctx, manifestUrl) ?: return Result(false, error = lastFetchError ?: "Falha ao buscar manifest.")
    val remoteVersion = manifest.version.trim()
    val currentVersion = WebAppStore.effectiveVersion(ctx).trim()
    if (remoteVersion.isEmpty()) return Result(false, error = "Manifest inválido (version).")

    // A non-positive comparison means the remote build is not newer by WebAppStore's ordering. The
    // call then succeeds without downloading and returns the installed version.
    if (WebAppStore.compareVersions(remoteVersion, currentVersion) <= 0) {
      return Result(true, version = currentVersion)
    }

    onStatus("Baixando build ($remoteVersion)...")
    // The same cache file name is reused on every run and is deleted on every path after the
    // download.
    val tmpZip = File(ctx.cacheDir, "webapp_update.zip")
    if (!httpDownloadToFile(manifest.zipUrl, tmpZip)) {
      tmpZip.delete()
      return Result(false, error = lastDownloadError ?: "Falha ao baixar ZIP.")
    }

    onStatus("Validando integridade...")
    val actualSha = sha256Hex(tmpZip)
    if (actualSha == null) {
      tmpZip.delete()
      return Result(false, error = "Falha ao calcular SHA-256.")
    }
    // sha256Hex yields lowercase hex, so an uppercase digest in the manifest still matches.
    if (!actualSha.equals(manifest.sha256Expected, ignoreCase = true)) {
      tmpZip.delete()
      return Result(false, error = "SHA-256 não confere.")
    }

    onStatus("Extraindo...")
    val releasesDir = WebAppStore.releasesDir(ctx).apply { mkdirs() }
    val staging = File(releasesDir, "_staging")
    // Clearing the staging folder first keeps files left by an earlier failed run out of the new
    // build.
    if (staging.exists()) staging.deleteRecursively()
    staging.mkdirs()
    val ok = unzipZipSlipSafe(tmpZip, staging)
    tmpZip.delete()
    if (!ok) {
      staging.deleteRecursively()
      return Result(false, error = "Falha ao extrair ZIP.")
    }

    // Only an index.html at the archive root counts, so a ZIP whose files sit under one wrapping
    // folder is rejected.
    val indexFile = File(staging, "index.html")
    if (!indexFile.exists() || !indexFile.isFile) {
      staging.deleteRecursively()
      return Result(false, error = "Build inválida: index.html ausente.")
    }

    onStatus("Ativando versão...")
    val target = WebAppStore.versionDir(ctx, remoteVersion)
    if (target.exists()) target.deleteRecursively()
    // If the rename fails, the folder is copied instead and staging is deleted, whether the copy
    // succeeds or fails.
    val moved = staging.renameTo(target)
    if (!moved) {
      if (!copyDir(staging, target)) {
        staging.deleteRecursively()
        return Result(false, error = "Falha ao ativar versão.")
      }
      staging.deleteRecursively()
    }

    WebAppStore.setCurrentVersion(ctx, remoteVersion)
    // Runs after the version is recorded. Every directory in the releases folder whose name
    // differs from the new version is deleted, and plain files are left in place.
    releasesDir.listFiles()?.forEach { dir ->
      if (dir.isDirectory && dir.name != remoteVersion) {
        dir.deleteRecursively()
      }
    }
    return Result(true, version = remoteVersion)
  }

  private data class Manifest(
    val version: String,
    val zipUrl: String,
    val sha256Expected: String,
  )

  /**
   * Hold the message of the most recent failed fetch or download; each call resets its field
   * first.
   */
  private var lastFetchError: String? = null
  private var lastDownloadError: String? = null

  private fun fetchManifest(ctx: Context, url: String): Manifest? {
    lastFetchError = null
    val (code, body) = httpGetText(url)
    // A code of 0 comes from an exception in httpGetText, and the body then holds the exception
    // message, which appears as the preview.
    if (code !in 200..299) {
      val preview = body.trim().take(180)
      lastFetchError = "Falha HTTP $code ao buscar manifest: ${if (preview.isEmpty()) "vazio" else preview}"
      return null
    }
    val trimmed = body.trim()
    if (trimmed.isEmpty()) {
      lastFetchError = "Manifest vazio."
      return null
    }
    val json = try {
      JSONObject(trimmed)
    } catch (_: Throwable) {
      lastFetchError = "Manifest inválido (JSON): ${trimmed.take(180)}"
      return null
    }
    if (!json.optBoolean("ok", false)) {
      val err = json.optString("error", "").trim()
      lastFetchError = if (err.isNotEmpty()) err else "Manifest inválido (ok=false)."
      return null
    }
    val version = json.optString("version", "").trim()
    val sha = json.optString("sha256", "").trim()
    val sig = json.optString("sig", "").trim()
    val sigAlg = json.optString("sig_alg", "").trim()
    if (version.isEmpty() || sha.isEmpty() || sig.isEmpty() || sigAlg.isEmpty()) {
      lastFetchError = "Manifest inválido (version/sha256/sig/sig_alg)."
      return null
    }
    // The signature covers the version and the SHA-256 string. The ZIP itself is bound to it only
    // through the hash check in updateFromManifest.
    if (!UpdateSignature.verifyManifest(ctx, version, sha, sig, sigAlg)) {
      lastFetchError = "Assinatura inválida."
      return null
    }
    // The manifest names no ZIP address; the download goes back to the manifest URL with a zip
    // parameter.
    val zipUrl = buildZipUrl(url, version)
    if (zipUrl.isEmpty()) {
      lastFetchError = "URL de download inválida."
      return null
    }
    return Manifest(version = version, zipUrl = zipUrl, sha256Expected = sha)
  }

  /**
   * Drops any fragment and appends the URL-encoded version. For example, "m?ch=x#top" with version
   * "1.2 b" gives "m?ch=x&zip=1.2+b". If encoding throws, the raw trimmed version is used.
   */
  private fun buildZipUrl(manifestUrl: String, version: String): String {
    val clean = manifestUrl.trim().substringBefore('#').trim()
    if (clean.isEmpty()) return ""
    val sep = if (clean.contains("?")) "&" else "?"
    val v = try {
      URLEncoder.encode(version.trim(), "UTF-8")
    } catch (_: Throwable) {
      version.trim()
    }
    return "$clean${sep}zip=$v"
  }

  /**
   * Returns the status code and body. Any exception from opening or connecting gives code 0 and
   * the exception text.
   */
  private fun httpGetText(url: String): Pair<Int, String> {
    return try {
      val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 20_000
        instanceFollowRedirects = true
        requestMethod = "GET"
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Cache-Control", "no-cache")
        setRequestProperty("Pragma", "no-cache")
      }
      val code = conn.responseCode
      // On non-2xx responses the error stream is read, and it may be null, which yields an empty
      // body.
      val stream = if (code in 200..299) conn.inputStream else conn.errorStream
      // A failed body read still reports the status code, with an empty body
      val text = try {
        stream?.use { it.bufferedReader().readText() } ?: ""
      } catch (_: Throwable) {
        ""
      }
      conn.disconnect()
      code to text
    } catch (e: Throwable) {
      0 to (e.message ?: "erro")
    }
  }

  /**
   * Returns false with lastDownloadError set on a non-2xx status or any exception. An error body
   * is shortened to 160 characters for the message.
   */
  private fun httpDownloadToFile(url: String, out: File): Boolean {
    lastDownloadError = null
    return try {
      val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 30_000
        instanceFollowRedirects = true
        requestMethod = "GET"
      }
      val code = conn.responseCode
      if (code !in 200..299) {
        val stream = conn.errorStream
        val text = try {
          stream?.use { it.bufferedReader().readText() } ?: ""
        } catch (_: Throwable) {
          ""
        }
        conn.disconnect()
        val preview = text.trim().take(160)
        lastDownloadError = "Falha HTTP $code ao baixar ZIP: ${if (preview.isEmpty()) "vazio" else preview}"
        return false
      }
      out.parentFile?.mkdirs()
      conn.inputStream.use { input ->
        out.outputStream().use { output ->
          input.copyTo(output)
        }
      }
      conn.disconnect()
      true
    } catch (e: Throwable) {
      lastDownloadError = e.message ?: "erro"
      false
    }
  }

  /**
   * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters, or null if reading
   * fails.
   */
  private fun sha256Hex(file: File): String? {
    return try {
      val digest = MessageDigest.getInstance("SHA-256")
      file.inputStream().use { input ->
        val buf = ByteArray(1024 * 64)
        while (true) {
          val read = input.read(buf)
          // read returns -1 at end of stream; it cannot return 0 here because the buffer is never
          // empty.
          if (read <= 0) break
          digest.update(buf, 0, read)
        }
      }
      digest.digest().joinToString("") { b -> "%02x".format(b) }
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Returns false as soon as any entry fails the path check or any I/O error occurs, so a partial
   * extraction must be cleaned up by the caller.
   */
  private fun unzipZipSlipSafe(zipFile: File, destDir: File): Boolean {
    return try {
      ZipInputStream(BufferedInputStream(zipFile.inputStream())).use { zis ->
        var entry: ZipEntry? = zis.nextEntry
        while (entry != null) {
          // Backslashes become slashes and leading slashes are stripped, so "\\assets\\a.js"
          // becomes "assets/a.js". Entries that end up empty are skipped.
          val name = entry.name.replace("\\", "/").trimStart('/').trim()
          if (name.isEmpty()) {
            entry = zis.nextEntry
            continue
          }
          val outFile = File(destDir, name)
          val destRoot = destDir.canonicalPath
          val outPath = outFile.canonicalPath
          // Reject entries that would land outside destDir
          if (!outPath.startsWith(destRoot + File.separator)) return false

          if (entry.isDirectory) {
            outFile.mkdirs()
          } else {
            outFile.parentFile?.mkdirs()
            outFile.outputStream().use { out ->
              zis.copyTo(out)
            }
          }
          zis.closeEntry()
          entry = zis.nextEntry
        }
      }
      true
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * Copies recursively and treats an unlistable source as empty. It stops and returns false at the
   * first subfolder that fails, or at any exception.
   */
  private fun copyDir(src: File, dst: File): Boolean {
    return try {
      if (!dst.exists()) dst.mkdirs()
      val items = src.listFiles() ?: return true
      for (item in items) {
        val out = File(dst, item.name)
        if (item.isDirectory) {
          if (!copyDir(item, out)) return false
        } else {
          item.inputStream().use { input ->
            out.outputStream().use { output ->
              input.copyTo(output)
            }
          }
        }
      }
      true
    } catch (_: Throwable) {
      false
    }
  }
}
