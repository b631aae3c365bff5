/*
 * Checks that an update manifest's version and SHA-256 value were signed by the RSA key bundled in
 * assets. verifyManifest loads and caches that key, rebuilds the signed text with
 * canonicalPayload, and verifies the Base64 signature with SHA256withRSA. Any failure yields
 * false.
 */
package com.brivezo

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object UpdateSignature {
  // Файл с публичным ключом (DER, завернутый в base64) в assets:
  // keys/update_public.der.b64
  private const val ASSET_PUBKEY_DER_B64 = "keys/update_public.der.b64"

  /**
   * Stays null until a key loads. A failed load is not cached, so later calls try again, and
   * concurrent first calls may each load it.
   */
  @Volatile private var cachedKey: PublicKey? = null

  fun verifyManifest(
    ctx: Context,
    version: String,
    sha256: String,
    sigB64: String,
    sigAlg: String
  ): Boolean {
    if (!sigAlg.trim().equals("RSA-SHA256", ignoreCase = true)) return false

    val pub = cachedKey ?: loadPublicKey(ctx)?.also { cachedKey = it } ?: return false
    val payload = canonicalPayload(version.trim(), sha256.trim()).toByteArray(Charsets.UTF_8)

    return runCatching {
      val sig = Base64.decode(sigB64.trim(), Base64.DEFAULT)
      Signature.getInstance("SHA256withRSA").apply {
        initVerify(pub)
        update(payload)
      }.verify(sig)
    }.getOrDefault(false)
  }

  /**
   * Keys are sorted, so sha256 comes before version: version "1.2" and sha256 "ab" give
   * "sha256=ab\nversion=1.2\n".
   */
  private fun canonicalPayload(version: String, sha256: String): String {
    // Строка с \n в конце. Это “то, что подписывали”.
    val m = linkedMapOf(
      "version" to version,
      "sha256" to sha256
    )
    val keys = m.keys.toMutableList().also { it.sort() }
    val sb = StringBuilder()
    for (k in keys) {
      val v = m[k].orEmpty().trim()
      sb.append(k.trim()).append('=').append(v).append('\n')
    }
    return sb.toString()
  }

  /**
   * Reads Base64 text, decodes it to DER bytes and parses them as an X.509-encoded RSA key. An
   * unreadable asset, bad Base64, or an empty or malformed key gives null.
   */
  private fun loadPublicKey(ctx: Context): PublicKey? {
    val b64 = runCatching {
      ctx.assets.open(ASSET_PUBKEY_DER_B64).bufferedReader(Charsets.UTF_8).use { it.readText() }.trim()
    }.getOrNull().orEmpty()
    if (b64.isEmpty()) return null

    val der = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull() ?: return null
    if (der.isEmpty()) return null

    return runCatching {
      val spec = X509EncodedKeySpec(der)
      KeyFactory.getInstance("RSA").generatePublic(spec)
    }.getOrNull()
  }
}
