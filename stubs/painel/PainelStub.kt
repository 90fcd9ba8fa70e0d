/*
 * Runs a local HTTPS server on the loopback address for the tests, and for main. The key comes
 * from a PKCS#12 file opened with a fixed password. Port 0 lets the system choose a free port, and
 * url reads it back after binding. Orders are read from .properties files. The licence is always
 * sent empty, and logo links point back at this same server. The APK size limit is enforced only
 * by the limiteUpload check, before the notice is logged.
 */
package painel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.sysalin.gerador.AppJson
import com.sysalin.gerador.Token
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Properties
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the web panel (a PHP site on the user's side, not here). It serves exactly what
 * PainelApi calls, over HTTPS on this machine, with the certificate in [chave]:
 *
 *  - GET  /api/gerador.php?c=CODE: the order in [pedidos]/CODE.properties, or a 404 error answer;
 *  - POST /api/gerador.php?c=CODE, multipart (status, msg, apk): keeps the APK in [recebidos] and
 *    answers its download link; an APK over [limiteUpload] bytes is refused, like PHP's limit;
 *  - POST /api/gerador.php?c=CODE, form (status, msg): appends "CODE status msg" to avisos.log;
 *  - GET  /arquivos/NAME (the order's logos) and /apks/NAME (the received APKs).
 *
 * It sends no licence: a licence source here always refuses.
 */
class PainelStub(
    private val pedidos: File,
    private val recebidos: File,
    chave: File,
    porta: Int = 0,
    private val limiteUpload: Long = Long.MAX_VALUE,
) : AutoCloseable {

    private val servidor = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0)
    private val tarefas = Executors.newCachedThreadPool()
    val url: String get() = "https://localhost:${servidor.address.port}"
    val avisos: File get() = File(recebidos, "avisos.log")

    init {
        val ks = KeyStore.getInstance("PKCS12")
        chave.inputStream().use { ks.load(it, SENHA) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, SENHA)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        servidor.httpsConfigurator = HttpsConfigurator(ssl)
        servidor.executor = tarefas
        servidor.createContext("/") { ex -> ex.use { atender(it) } }
        recebidos.mkdirs()
        servidor.start()
    }

    /** The codes of the orders on file. */
    fun codigos(): List<String> =
        pedidos.listFiles { f -> f.name.endsWith(".properties") }.orEmpty().map { it.nameWithoutExtension }.sorted()

    private fun atender(ex: HttpExchange) {
        val caminho = ex.requestURI.path
        when {
            caminho == "/api/gerador.php" -> api(ex)
            caminho.startsWith("/arquivos/") -> arquivo(ex, File(pedidos, caminho.substringAfterLast('/')))
            caminho.startsWith("/apks/") -> arquivo(ex, File(recebidos, caminho.substringAfterLast('/')))
            else -> responder(ex, 404, mapOf("ok" to false, "error" to "Endereço desconhecido."))
        }
    }

    private fun api(ex: HttpExchange) {
        val codigo = parametros(ex.requestURI.rawQuery.orEmpty())["c"].orEmpty().uppercase()
        val arquivo = File(pedidos, "$codigo.properties")
        if (!arquivo.isFile) {
            return responder(ex, 404, mapOf("ok" to false, "error" to "Pedido $codigo não encontrado neste painel."))
        }
        if (ex.requestMethod == "GET") return responder(ex, 200, mapOf("ok" to true, "data" to pedido(codigo, arquivo)))
        val corpo = ex.requestBody.readBytes()
        val tipo = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val campos = if (tipo.startsWith("multipart/")) partes(corpo, tipo.substringAfter("boundary="))
        else parametros(String(corpo)).mapValues { it.value.toByteArray() }
        val apk = campos["apk"]
        if (apk != null && apk.size > limiteUpload) {
            return responder(ex, 413, mapOf("ok" to false, "error" to "O APK passa do limite de upload."))
        }
        avisos.appendText("$codigo ${campos["status"]?.let(::String)} ${campos["msg"]?.let(::String)}\n")
        if (apk == null) return responder(ex, 200, mapOf("ok" to true))
        val nome = "$codigo.apk"
        File(recebidos, nome).writeBytes(apk)
        responder(ex, 200, mapOf("ok" to true, "apk_download_url" to "$url/apks/$nome"))
    }

    private fun pedido(codigo: String, arquivo: File): Map<String, Any?> {
        val p = Properties().apply { arquivo.reader(Charsets.UTF_8).use { load(it) } }
        fun logo(chave: String) = p.getProperty(chave)?.let { "$url/arquivos/$it" }.orEmpty()
        return mapOf(
            "code" to codigo,
            "panel_url" to url,
            "app_name" to p.getProperty("app_name"),
            "package_name" to p.getProperty("package_name"),
            "logo_url" to logo("logo"),
            "tv_logo_url" to logo("tv_logo"),
            "license" to "",
            "app_json" to mapOf(
                "token_url" to AppJson.tokenUrlV4(url),
                "app_token" to p.getProperty("app_token"),
                "owner" to p.getProperty("owner"),
            ),
        )
    }

    private fun arquivo(ex: HttpExchange, f: File) {
        if (!f.isFile) return responder(ex, 404, mapOf("ok" to false, "error" to "Arquivo não encontrado."))
        ex.sendResponseHeaders(200, f.length())
        ex.responseBody.use { saida -> f.inputStream().use { it.copyTo(saida) } }
    }

    private fun responder(ex: HttpExchange, status: Int, corpo: Map<String, Any?>) {
        val bytes = json(corpo).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        servidor.stop(0)
        tarefas.shutdownNow()
    }

    companion object {
        private val SENHA = "painel".toCharArray()

        private fun parametros(texto: String): Map<String, String> = texto.split('&')
            .map { it.split('=', limit = 2) }
            .filter { it.size == 2 }
            .associate { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it[1], "UTF-8") }

        /** The fields of a multipart/form-data body, by name. */
        private fun partes(corpo: ByteArray, limite: String): Map<String, ByteArray> {
            val texto = String(corpo, Charsets.ISO_8859_1)
            return texto.split("--$limite").mapNotNull { parte ->
                val cabecalho = parte.substringBefore("\r\n\r\n", "")
                val nome = Regex("""name="([^"]*)"""").find(cabecalho)?.groupValues?.get(1) ?: return@mapNotNull null
                nome to parte.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            }.toMap()
        }

        private fun json(v: Any?): String = when (v) {
            null -> "null"
            is Boolean, is Number -> v.toString()
            is Map<*, *> -> v.entries.joinToString(",", "{", "}") { json(it.key.toString()) + ":" + json(it.value) }
            else -> v.toString().map { c ->
                when {
                    c == '"' || c == '\\' -> "\\$c"
                    c < ' ' -> "\\u%04x".format(c.code)
                    else -> c.toString()
                }
            }.joinToString("", "\"", "\"")
        }

        /** Starts the panel: args are the orders folder and the port. Prints each order's token. */
        @JvmStatic
        fun main(args: Array<String>) {
            val painel = PainelStub(
                File(args.getOrElse(0) { "stubs/painel/pedidos" }),
                File("target/painel/recebidos"),
                File("target/painel/painel.p12"),
                args.getOrElse(1) { "8443" }.toInt(),
            )
            println("Painel em ${painel.url}")
            for (codigo in painel.codigos()) println("  pedido $codigo · token ${Token.criar(painel.url, codigo)}")
        }
    }
}
