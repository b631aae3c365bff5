/*
 * Serves WebView asset-loader requests from a local web build. Each path is cleaned, cut to a
 * known tail, and mapped either to index.html or to the named file. The file is looked up first in
 * the directory from currentDirProvider, then under assetsBaseDir in the bundled assets. The first
 * stream found becomes a WebResourceResponse with a MIME type, charset and Cache-Control header,
 * and null is returned when neither source has the file.
 */
package com.brivezo

import android.content.Context
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URLConnection
import java.util.LinkedHashMap

class HybridWebAppPathHandler(
  private val context: Context,
  private val assetsBaseDir: String, // index.html is at assets/$assetsBaseDir/index.html
  private val currentDirProvider: () -> File? // returns the current web dir or null
) : WebViewAssetLoader.PathHandler {

  /**
   * Order matters: the current directory shadows the bundled assets, so a file present in both is
   * served from disk.
   */
  override fun handle(path: String): WebResourceResponse? {
    val raw = normalizePath(path)
    val p = rewriteCommonBadPaths(raw)

    // For example "", "docs/" and "settings" give true and load index.html, while "app.js" gives
    // false and is looked up by name.
    val wantsIndex = shouldServeIndex(p)

    // 1) current dir
    currentDirProvider()?.let { currentDir ->
      openFromDir(currentDir, if (wantsIndex) "index.html" else p)?.let { stream ->
        return toResponse(if (wantsIndex) "index.html" else p, stream)
      }
      // SPA fallback inside current dir
      if (!wantsIndex && isProbablySpaRoute(p)) {
        openFromDir(currentDir, "index.html")?.let { stream ->
          return toResponse(p, stream)
        }
      }
    }

    // 2) assets base (bundled web)
    openFromAssets(if (wantsIndex) "index.html" else p)?.let { stream ->
      return toResponse(if (wantsIndex) "index.html" else p, stream)
    }
    // SPA fallback on assets as well
    if (!wantsIndex && isProbablySpaRoute(p)) {
      openFromAssets("index.html")?.let { stream ->
        return toResponse(p, stream)
      }
    }

    return null
  }

  /**
   * A null path becomes empty. For "/../../js/app.js" the leading slash and each leading "../" are
   * dropped, giving "js/app.js". Backslashes only become slashes after that stripping.
   */
  private fun normalizePath(p: String?): String {
    var s = (p ?: "").trim()
    if (s.startsWith("/")) s = s.substring(1)
    // защита от пытливых ../
    while (s.startsWith("../")) s = s.substring(3)
    return s.replace("\\", "/")
  }

  /**
   * Вытаскиваем из кривого URL нужный хвост вида /assets/...
   */
  private fun rewriteCommonBadPaths(pathNormalized: String): String {
    // если путь уже содержит "/assets/" — обрезаем до него
    val idx = pathNormalized.indexOf("/assets/")
    // For "x/y/assets/app.js" idx is 3 and the result is "assets/app.js". idx must be above zero,
    // and normalizePath has already removed any leading slash.
    if (idx > 0) return pathNormalized.substring(idx + 1) // убираем ведущий '/'
    // если кто-то запрашивает /favicon, /manifest и т.п. - попробуем найти сегментом
    val lower = pathNormalized.lowercase()
    val needles = listOf("/favicon.ico", "/manifest.webmanifest", "/robots.txt")
    for (n in needles) {
      val i = lower.indexOf(n)
      // The needle is matched on the lowercased copy but cut from the original, so
      // "a/B/Favicon.ico" yields "Favicon.ico".
      if (i > 0) return pathNormalized.substring(i + 1)
    }
    return pathNormalized
  }

  private fun shouldServeIndex(path: String): Boolean {
    if (path.isEmpty()) return true
    if (path.endsWith("/")) return true
    // если запросили конкретный файл с точкой — это не index
    if (path.contains(".")) return false
    // если это "похоже на SPA путь" без расширения — считаем index
    return true
  }

  private fun isProbablySpaRoute(path: String): Boolean {
    // если в пути нет точки — считаем это SPA роутом
    return !path.contains(".")
  }

  private fun openFromDir(root: File, relative: String): InputStream? {
    // Any relative path containing ".." anywhere yields null before a File is built.
    val rel = relative.trim().let { if (it.contains("..")) return null else it }
    val target = File(root, rel)
    // Missing paths, directories and open failures all give null, so handle moves on to the next
    // source.
    return runCatching {
      if (target.exists() && target.isFile) FileInputStream(target) else null
    }.getOrNull()
  }

  private fun openFromAssets(relative: String): InputStream? {
    val rel = relative.trim().let { if (it.contains("..")) return null else it }
    val assetPath = "$assetsBaseDir/$rel"
    // A missing asset makes open throw, which runCatching turns into null.
    return runCatching { context.assets.open(assetPath) }.getOrNull()
  }

  private fun toResponse(path: String, input: InputStream): WebResourceResponse {
    val mime = guessMime(path)
    // A charset is set only for text-like types; binary types such as images get a null encoding.
    val enc = if (mime.startsWith("text/") ||
      mime.contains("javascript") ||
      mime.contains("json") ||
      mime.contains("xml")
    ) "utf-8" else null

    val resp = WebResourceResponse(mime, enc, input)

    runCatching {
      val headers = LinkedHashMap<String, String>()
      // HTML is never cached, so a replaced index.html is picked up on the next load. Every other
      // file is marked immutable for 31536000 seconds (365 days).
      if (path.endsWith(".html", true)) {
        headers["Cache-Control"] = "no-cache, no-store, must-revalidate"
      } else {
        headers["Cache-Control"] = "public, max-age=31536000, immutable"
      }
      resp.setResponseHeaders(headers)
    }

    return resp
  }

  /**
   * Matches extensions case-insensitively against this table first. It then falls back to
   * URLConnection's name-based guess, and finally to application/octet-stream.
   */
  private fun guessMime(path: String): String {
    val p = path.lowercase()
    return when {
      p.endsWith(".html") -> "text/html"
      p.endsWith(".js") || p.endsWith(".mjs") -> "application/javascript"
      p.endsWith(".css") -> "text/css"
      p.endsWith(".json") -> "application/json"
      p.endsWith(".svg") -> "image/svg+xml"
      p.endsWith(".png") -> "image/png"
      p.endsWith(".jpg") || p.endsWith(".jpeg") -> "image/jpeg"
      p.endsWith(".webp") -> "image/webp"
      p.endsWith(".gif") -> "image/gif"
      p.endsWith(".ico") -> "image/x-icon"
      p.endsWith(".woff") -> "font/woff"
      p.endsWith(".woff2") -> "font/woff2"
      p.endsWith(".ttf") -> "font/ttf"
      else -> URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"
    }
  }
}
