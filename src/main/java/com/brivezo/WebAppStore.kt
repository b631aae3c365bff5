package com.brivezo

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlin.math.max
import org.json.JSONObject

object WebAppStore {
  private const val PREFS = "webapp_store"
  private const val KEY_CURRENT_VERSION = "current_version"

  private const val DIR_WEBAPP = "webapp"
  private const val DIR_RELEASES = "releases"

  private const val ASSET_BASE_JSON = "webapp/base.json"

  fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun currentVersion(ctx: Context): String? =
    prefs(ctx).getString(KEY_CURRENT_VERSION, null)
      ?.trim()
      ?.takeIf { it.isNotEmpty() }

  /**
   * The value is trimmed on write and again on read. Blank values read back as null.
   */
  fun setCurrentVersion(ctx: Context, version: String) {
    prefs(ctx).edit().putString(KEY_CURRENT_VERSION, version.trim()).apply()
  }

  fun clearCurrentVersion(ctx: Context) {
    prefs(ctx).edit().remove(KEY_CURRENT_VERSION).apply()
  }

  fun releasesDir(ctx: Context): File =
    File(ctx.filesDir, "$DIR_WEBAPP/$DIR_RELEASES")

  fun versionDir(ctx: Context, version: String): File =
    File(releasesDir(ctx), version.trim())

  fun clearAllReleases(ctx: Context) {
    val dir = releasesDir(ctx)
    if (!dir.exists()) return
    // If listing fails, nothing is deleted. The releases directory itself is kept.
    dir.listFiles()?.forEach { child ->
      child.deleteRecursively()
    }
  }

  fun baseVersion(ctx: Context): String? {
    return try {
      // A missing asset, bad JSON or a blank version all yield null.
      val txt = ctx.assets.open(ASSET_BASE_JSON).bufferedReader().use { it.readText() }.trim()
      if (txt.isEmpty()) return null
      val json = JSONObject(txt)
      json.optString("version", "").trim().takeIf { it.isNotEmpty() }
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Compara versões semânticas simples (ex: 2.2.4). Retorna <0 se a<b, 0 se iguais, >0 se a>b.
   */
  fun compareVersions(a: String?, b: String?): Int {
    // Only digit runs count, and missing parts count as 0. "2.2" equals "2.2.0". "2.10" beats
    // "2.9.5" because 10 > 9. Null or blank compares equal to "0".
    val pa = parseVersionNumbers(a)
    val pb = parseVersionNumbers(b)
    val n = max(pa.size, pb.size)
    for (i in 0 until n) {
      val va = pa.getOrElse(i) { 0 }
      val vb = pb.getOrElse(i) { 0 }
      if (va != vb) return if (va > vb) 1 else -1
    }
    return 0
  }

  /**
   * Versão "efetiva" do que está sendo servido: a maior entre a baixada e a base.
   */
  fun effectiveVersion(ctx: Context): String {
    val cur = currentVersion(ctx)
    val base = baseVersion(ctx)?.trim()?.takeIf { it.isNotEmpty() }
    if (cur.isNullOrEmpty() && base.isNullOrEmpty()) return "desconhecida"
    if (cur.isNullOrEmpty()) return base!!
    if (base.isNullOrEmpty()) return cur
    // On a tie the base version wins.
    return if (compareVersions(cur, base) > 0) cur else base
  }

  /**
   * Diretório da versão baixada atual, ou null se deve ser usada a base.
   */
  fun currentWebAppDir(ctx: Context): File? {
    val v = currentVersion(ctx) ?: return null
    val base = baseVersion(ctx)?.trim()
    // Nunca sirva "update" inferior ou igual ao base.
    if (compareVersions(v, base) <= 0) return null

    val dir = versionDir(ctx, v)
    return if (dir.exists() && dir.isDirectory) dir else {
      // versão sumiu do disco -> limpa pointer
      clearCurrentVersion(ctx)
      null
    }
  }

  /**
   * Reconcilia estado com a baseVersion.
   * - Se currentVersion <= baseVersion: limpa todas as releases baixadas e limpa o pointer.
   * - Se currentVersion > baseVersion mas o diretório sumiu: limpa pointer e retorna true.
   * Retorna true quando houve reset/correção de pointer.
   */
  fun reconcileWithBase(ctx: Context): Boolean {
    val cur = currentVersion(ctx)
    val base = baseVersion(ctx)?.trim()?.takeIf { it.isNotEmpty() }

    val dir = releasesDir(ctx)
    // The directory is created first, so the cleanup below runs even when nothing is downloaded.
    if (!dir.exists()) dir.mkdirs()

    return when {
      cur.isNullOrEmpty() -> {
        // nada baixado; garante que não "sobrou" lixo
        if (dir.exists()) clearAllReleases(ctx)
        false
      }

      compareVersions(cur, base) <= 0 -> {
        // atualização baixada é inútil/antiga: remove tudo
        clearAllReleases(ctx)
        clearCurrentVersion(ctx)
        true
      }

      else -> {
        val vDir = versionDir(ctx, cur)
        if (vDir.exists() && vDir.isDirectory) {
          // versão boa. Remove as outras versões do disco (auto-limpeza).
          dir.listFiles()?.forEach { child ->
            if (child.isDirectory && child.name != cur) child.deleteRecursively()
          }
          false
        } else {
          clearCurrentVersion(ctx)
          true
        }
      }
    }
  }

  private fun parseVersionNumbers(v: String?): List<Int> {
    val s = v?.trim().orEmpty()
    if (s.isEmpty()) return emptyList()
    val out = ArrayList<Int>(4)
    val parts = Regex("\\d+").findAll(s)
    for (p in parts) {
      // A digit run too large for Int counts as 0.
      out.add(try { p.value.toInt() } catch (_: Throwable) { 0 })
    }
    return out
  }
}
