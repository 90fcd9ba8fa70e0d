/*
 * Exchanges data with a panel server about one order, identified by a code, always through the
 * same route URL. The order's data is fetched with GET, and the finished APK or a status is sent
 * back with POST. Every call starts from one shared OkHttpClient. buscarPedido throws when
 * something fails, while the other methods catch their errors and return null or nothing.
 */
package com.sysalin.gerador

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * API do painel.
 *
 * Fluxo:
 *   1. GET  /api/gerador.php?c=CODIGO          → dados do pedido (token_url, app.json)
 *   2. POST /api/gerador.php?c=CODIGO (multipart) → envia o APK de volta → painel devolve a URL de download
 */
class PainelApi(private val painelBase: String) {

    /**
     * Shared client with a 20 s connect timeout and a 60 s read timeout, used directly by every
     * call except the APK upload.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    data class Pedido(
        val code: String,
        val panelUrl: String,
        val appName: String,
        val packageName: String,
        val logoUrl: String,
        val tvLogoUrl: String,
        val tokenUrl: String,
        val appToken: String,
        val owner: String,
        val license: String
    )

    private fun rota(code: String): String {
        val base = painelBase.trimEnd('/')
        return "$base/api/gerador.php?c=${code.uppercase()}"
    }

    /** Busca os dados do pedido. Lança com mensagem amigável se falhar. */
    fun buscarPedido(code: String): Pedido {
        val req = Request.Builder().url(rota(code)).build()
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // A body that is not JSON becomes null instead of throwing, so it falls into the error
            // branch below.
            val json = runCatching { JSONObject(body) }.getOrNull()
            if (!resp.isSuccessful || json == null || !json.optBoolean("ok")) {
                // Uses the panel's own "error" text when it is present; otherwise the message is
                // built from the HTTP status, e.g. "O painel respondeu 500.". error() throws
                // IllegalStateException.
                val erro = json?.optString("error").takeIf { !it.isNullOrBlank() }
                    ?: "O painel respondeu ${resp.code}."
                error(erro)
            }
            // Unlike the opt* reads, getJSONObject throws JSONException when "data" is missing.
            // Missing string fields become empty strings.
            val data = json.getJSONObject("data")
            // A missing app_json becomes an empty object, which leaves tokenUrl and appToken blank
            // so the check below rejects the order.
            val app = data.optJSONObject("app_json") ?: JSONObject()
            val pedido = Pedido(
                code = data.optString("code"),
                panelUrl = data.optString("panel_url"),
                appName = data.optString("app_name"),
                packageName = data.optString("package_name"),
                logoUrl = data.optString("logo_url"),
                tvLogoUrl = data.optString("tv_logo_url"),
                tokenUrl = app.optString("token_url"),
                appToken = app.optString("app_token"),
                owner = app.optString("owner"),
                license = data.optString("license")
            )
            if (pedido.tokenUrl.isBlank() || pedido.appToken.isBlank()) {
                error("O painel não enviou o app.json (token_url/app_token).")
            }
            return pedido
        }
    }

    /** Baixa uma logo. Retorna null se falhar. */
    fun baixarLogo(url: String): ByteArray? {
        // Network errors, bad URLs and non-2xx responses all become null.
        return runCatching {
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.bytes() else null
            }
        }.getOrNull()
    }

    /** Envia o APK pronto pro painel. Retorna a URL de download, ou null se falhar. */
    fun enviarApk(code: String, apk: File, mensagem: String): String? {
        return runCatching {
            val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("status", "gerado")
                .addFormDataPart("msg", mensagem.take(300))
                .addFormDataPart(
                    "apk",
                    apk.name,
                    apk.asRequestBody("application/vnd.android.package-archive".toMediaType())
                )
                .build()
            // Derived client that shares the base client's connection pool but allows 600 s to
            // write a large APK and 120 s to read the reply.
            val grande = http.newBuilder()
                .writeTimeout(600, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build()
            val req = Request.Builder().url(rota(code)).post(multipart).build()
            grande.newCall(req).execute().use { resp ->
                val json = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrNull()
                if (resp.isSuccessful && json != null && json.optBoolean("ok")) {
                    // A blank download URL is treated as failure and returns null.
                    json.optString("apk_download_url").takeIf { it.isNotBlank() }
                } else null
            }
        }.getOrNull()
    }

    /** Avisa o painel do status; falhas são ignoradas. */
    fun avisar(code: String, gerado: Boolean, mensagem: String) {
        // Exceptions are discarded. The response is closed without reading its body, which
        // releases the connection.
        runCatching {
            val form = FormBody.Builder()
                .add("status", if (gerado) "gerado" else "erro")
                .add("msg", mensagem.take(300))
                .build()
            http.newCall(Request.Builder().url(rota(code)).post(form).build()).execute().close()
        }
    }
}
