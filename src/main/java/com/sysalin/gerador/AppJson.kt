/*
 * Builds and reads the app's JSON configuration and encodes the panel address stored in token_url.
 * montar lays new values over an optional original JSON, and owner reads one field from it.
 * tokenUrlV4 and painelDe are inverses for the v4 form, and painelDe also accepts v3 and plain
 * http(s) values.
 */
package com.sysalin.gerador

import java.util.Base64
import org.json.JSONObject

/** Monta o JSON do app preservando 1:1 campos extras do original (ex.: owner). */
object AppJson {

    /** @param logoLocal vai como logo_local:true.
     *  Limpa automaticamente qualquer "logo_local" que tenha vindo do original. */
    fun montar(original: ByteArray?, tokenUrl: String, appToken: String, logoLocal: Boolean = false): ByteArray {
        // A null or unparsable original is treated as an empty object.
        val fonte = original?.let { runCatching { JSONObject(String(it)) }.getOrNull() } ?: JSONObject()
        val merged = JSONObject()
        merged.put("token_url", tokenUrl.trim())
        merged.put("app_token", appToken.trim())
        // Always present; optString gives "" when the original has no owner.
        merged.put("owner", fonte.optString("owner"))
        if (logoLocal) merged.put("logo_local", true)
        // Removed before copying, so logo_local appears only when logoLocal is true.
        fonte.remove("logo_local")
        val chaves = fonte.keys()
        while (chaves.hasNext()) {
            val k = chaves.next()
            // Extra fields never override the three set above. For example,
            // {"owner":"x","token_url":"old","extra":1} keeps owner x and extra 1 but takes the
            // new token_url.
            if (!merged.has(k)) merged.put(k, fonte.get(k))
        }
        // org.json writes "/" as "\/". The replacement restores plain slashes in URLs.
        return merged.toString(4).replace("\\/", "/").toByteArray()
    }

    /**
     * Returns "" for null input, invalid JSON or a missing owner.
     */
    fun owner(original: ByteArray?): String =
        original?.let { runCatching { JSONObject(String(it)).optString("owner") }.getOrNull() } ?: ""

    /** Codifica token_url no formato "v4." (XOR + Base64 URL-safe), que painelDe desfaz. */
    fun tokenUrlV4(url: String): String {
        // Each byte is XORed with a key built from its index and the total length. Because the
        // length does not change, painelDe can recompute the same keys.
        val b = url.toByteArray()
        val out = ByteArray(b.size) { i ->
            val key = (((i * 53) + 7) xor (b.size * 13) xor 0x5C) and 0xFF
            (b[i].toInt() xor key).toByte()
        }
        return "v4." + Base64.getUrlEncoder().withoutPadding().encodeToString(out)
    }

    /** Extrai o painel de v4./v3./http.
     *  Devolve null se o valor não é um painel decodável. */
    fun painelDe(tokenUrl: String): String? {
        val t = tokenUrl.trim()
        val decodificado = runCatching {
            when {
                t.startsWith("v4.") -> {
                    // Mirrors tokenUrlV4, and the decoded length matches the encoded one, so the
                    // keys line up.
                    val b = Base64.getUrlDecoder().decode(t.removePrefix("v4."))
                    val out = ByteArray(b.size) { i ->
                        val key = (((i * 53) + 7) xor (b.size * 13) xor 0x5C) and 0xFF
                        (b[i].toInt() xor key).toByte()
                    }
                    String(out)
                }
                t.startsWith("v3.") -> {
                    // Uses a different per-byte key plus a constant XOR, then reverses the byte
                    // order.
                    val b = Base64.getUrlDecoder().decode(t.removePrefix("v3."))
                    val out = ByteArray(b.size) { i ->
                        val key = (((i * 37) + 19) xor (b.size * 11)) and 0xFF
                        (key xor b[i].toInt() xor 0xA7).toByte()
                    }
                    String(out.reversedArray())
                }
                t.startsWith("http://") || t.startsWith("https://") -> t
                else -> null
            }
        }.getOrNull()
        // Only results starting with "http" count as a panel.
        return decodificado?.takeIf { it.startsWith("http") }
    }
}
