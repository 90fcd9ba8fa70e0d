/*
 * Single screen of the Gerador. It reads an order code from a QR scan or typed text, resolves it
 * to a panel URL and code, and fetches the order and its logos from the panel on an IO thread. The
 * returned fields are kept in this activity's properties. gerar() checks those fields against the
 * owner seal, the license, the package name and the embedded base APK before handing a
 * BuildService.Pedido to BuildService. Build progress comes back through BuildBus.state, which is
 * collected while the activity is STARTED and drawn by render(). The order fields are saved to
 * preferences after each fetch and on pause, and read back in onCreate before collection starts.
 */
package com.sysalin.gerador

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.sysalin.gerador.databinding.ActivityMainBinding
import com.sysalin.tv.core.iptv.OwnerSeal
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Terminal único: lê o código, busca na API do painel, constrói e distribui. */
class MainActivity : AppCompatActivity() {

    /**
     * View binding, assigned in onCreate before any listener, launcher callback or render() can
     * touch it.
     */
    private lateinit var b: ActivityMainBinding

    /**
     * Private preferences file. It holds the order fields written by guardar() plus
     * "ultimo_painel", the panel paired with a bare typed code.
     */
    private val prefs by lazy { getSharedPreferences("gerador", MODE_PRIVATE) }
    /**
     * codigo and painelUrl stay null until a fetch or a restore. A blank tokenUrl or appToken
     * means no order is loaded, and gerar(), restaurar() and render() all check that.
     */
    private var codigo: String? = null
    private var painelUrl: String? = null
    private var tokenUrl = ""
    private var appToken = ""
    private var nomeApp = ""
    private var pacote = ""
    /**
     * Sent by the panel and checked against the panel host in gerar() before any build starts.
     */
    private var license = ""
    /** Link do app no painel, vindo do build pronto. */
    private var linkPainelAtual: String? = null

    /** Logotipo do painel, baixado ao buscar o pedido. */
    private val arquivoLogo get() = File(filesDir, "logo.img")

    /** Logotipo da TV (Android TV), baixado ao buscar o pedido. */
    private val arquivoTvLogo get() = File(filesDir, "logo_tv.img")

    /**
     * A cancelled scan has null contents and changes nothing. Otherwise the trimmed text replaces
     * the field and the fetch starts at once, with no extra tap.
     */
    private val leitorQr = registerForActivityResult(ScanContract()) { resultado ->
        resultado.contents?.let { conteudo ->
            b.campoToken.setText(conteudo.trim())
            buscar()
        }
    }

    /**
     * Save-as picker for the built APK. apkAtual() is checked again in the callback because the
     * file may have vanished while the picker was open.
     */
    private val salvarApk = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.android.package-archive"),
    ) { destino ->
        destino ?: return@registerForActivityResult
        // apkAtual() shows its own snackbar when the file is gone, so this only returns.
        val origem = apkAtual() ?: return@registerForActivityResult
        copiarPara(origem, destino, "APK salvo.")
    }

    /**
     * Copies the signing key from BuildService.chave to the chosen document. The click handler
     * launches this only when the key file already exists.
     */
    private val exportarChave = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/x-pkcs12"),
    ) { destino ->
        destino ?: return@registerForActivityResult
        copiarPara(
            BuildService.chave(this), destino,
            "Chave exportada. Guarde em local seguro.",
        )
    }

    /**
     * A cancelled picker yields null. Otherwise the chosen file goes to importarChave(Uri), which
     * validates it before replacing anything.
     */
    private val importarChave = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { origem ->
        origem ?: return@registerForActivityResult
        importarChave(origem)
    }

    /**
     * The result is ignored, so refusing notifications blocks nothing in this activity.
     */
    private val pedeNotificacao = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        // A blank credit from OwnerSeal is replaced by a warning text instead of an empty footer.
        b.rodapeCredito.text = OwnerSeal.credit
            .ifBlank { "Selo de autoria ausente — este Gerador foi alterado." }

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so it is
        // requested only there and only while not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            pedeNotificacao.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        b.botaoLer.setOnClickListener {
            // Only QR codes are accepted. LeitorQr is used as the capture screen, with no beep and
            // the orientation left free.
            leitorQr.launch(
                ScanOptions()
                    .setPrompt("Leia o QR Code \"Código para o Gerador\" do painel")
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setCaptureActivity(LeitorQr::class.java)
                    .setBeepEnabled(false)
                    .setOrientationLocked(false),
            )
        }
        b.botaoBuscar.setOnClickListener { buscar() }
        b.botaoGerar.setOnClickListener { gerar() }
        b.botaoInstalar.setOnClickListener { instalar() }
        b.botaoSalvar.setOnClickListener {
            // The suggested file name is the APK's own name. With no APK on disk, apkAtual() warns
            // and the picker is not opened.
            salvarApk.launch(apkAtual()?.name ?: return@setOnClickListener)
        }
        b.botaoCompartilhar.setOnClickListener { compartilhar() }
        // linkPainelAtual is filled by render() when a build is PRONTO. A null or blank link shows
        // a snackbar instead of copying.
        b.botaoLinkPainel.setOnClickListener {
            val link = linkPainelAtual?.takeIf { it.isNotBlank() }
                ?: return@setOnClickListener aviso("Sem link do painel para este app.")
            val manager = getSystemService(ClipboardManager::class.java)
            manager.setPrimaryClip(ClipData.newPlainText("Link do app no painel", link))
            aviso("Link do painel copiado. Compartilhe com o cliente.")
        }
        // Starting over goes through BuildBus, not local fields. render() redraws the cards from
        // whatever state BuildBus then publishes.
        b.botaoNovo.setOnClickListener { BuildBus.limpar() }

        b.botaoExportarChave.setOnClickListener {
            // The key file exists only after the first build, so before that the export is refused
            // with an explanation.
            if (BuildService.chave(this).isFile) {
                exportarChave.launch("gerador-sysalin.p12")
            } else {
                aviso("A chave é criada na primeira geração.")
            }
        }
        // Any MIME type is accepted. The file is judged by ApkSigning after copying, not by its
        // type.
        b.botaoImportarChave.setOnClickListener { importarChave.launch(arrayOf("*/*")) }
        b.botaoCopiarLog.setOnClickListener {
            val manager = getSystemService(ClipboardManager::class.java)
            // Copies every log line joined with newlines, the same text the terminal card shows.
            manager.setPrimaryClip(
                ClipData.newPlainText("Registro", BuildBus.state.value.linhas.joinToString("\n")),
            )
            aviso("Registro copiado.")
        }

        // Runs before the collector starts so render() already sees the restored tokenUrl when it
        // decides whether cardApp is visible.
        restaurar()
        // Collection stops below STARTED and restarts on return. The screen is then redrawn from
        // the current build state without a manual refresh.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                BuildBus.state.collect { render(it) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Visibilidade.naTela is true only between onResume and onPause.
        Visibilidade.naTela = true
    }

    override fun onPause() {
        super.onPause()
        Visibilidade.naTela = false
        // Saving on pause keeps the order and the typed token if the process is killed in the
        // background.
        guardar()
    }

    /**
     * Turns the field text into panel URL and code, rejects plain HTTP, and fetches the order and
     * logos on IO. On success it stores every order field and saves them; on failure it shows the
     * error in textoPainel.
     */
    private fun buscar() {
        val texto = b.campoToken.text.toString().trim()
        if (texto.isEmpty()) {
            return aviso("Leia o QR Code ou digite o código da tela Aplicativo do painel.")
        }
        // Only Pedido and SoCodigo produce Dados. Every other reading shows an explanation dialog
        // and returns before any network call.
        val dados = when (val leitura = Token.interpretar(texto)) {
            is Token.Leitura.Pedido -> leitura.dados
            is Token.Leitura.SoCodigo -> {
                // Digitou só o código: vale o último painel lido por QR Code.
                val painel = prefs.getString("ultimo_painel", null) ?: return explicar(
                    "Na primeira vez, leia o QR Code ou digite o token completo " +
                        "(começa com NVG1), que aparecem na tela Aplicativo do painel. " +
                        "Depois basta o código.",
                )
                // Pairs the typed code with the panel saved by the last successful fetch.
                Token.Dados(painel, leitura.codigo)
            }
            Token.Leitura.LinkDeDownload -> {
                // É o link de download do próprio Gerador; não contém código.
                b.campoToken.setText("")
                return explicar(
                    "Esse QR Code é o link para BAIXAR o Gerador. No painel, abra " +
                        "Aplicativo, preencha o nome e o pacote, clique em \"Gerar código\" e " +
                        "leia o QR Code que aparece no quadro \"Código para o Gerador\".",
                )
            }
            Token.Leitura.LinkSemCodigo -> return explicar(
                "Esse QR Code é só o endereço do painel. Na tela Aplicativo, clique em " +
                    "\"Gerar código\" e leia o QR Code que aparece no quadro \"Código para o Gerador\".",
            )
            Token.Leitura.Invalido -> return explicar(
                "Não reconheci esse código. Leia o QR Code do quadro \"Código para o Gerador\" " +
                    "na tela Aplicativo do painel, ou digite o código de 8 letras/números " +
                    "que aparece embaixo dele.",
            )
        }
        if (dados.painelUrl.startsWith("http://", ignoreCase = true)) {
            return explicar(
                "O painel ${dados.painelUrl} está sem HTTPS. Abra o painel pelo endereço " +
                    "https:// e gere o código de novo.",
            )
        }
        // Disabled to prevent a second fetch overlapping this one. It is re-enabled after the
        // result, whether it succeeded or failed.
        b.botaoBuscar.isEnabled = false
        b.textoPainel.isVisible = true
        b.textoPainel.text = "Consultando ${dados.painelUrl}…"

        lifecycleScope.launch {
            val resultado = withContext(Dispatchers.IO) {
                // Any exception from the API, the downloads or the file writes becomes a failure
                // shown in textoPainel instead of a crash.
                runCatching {
                    val api = PainelApi(dados.painelUrl)
                    val pedido = api.buscarPedido(dados.codigo)
                    // A blank URL gives null, and so does a download whose bytes BitmapFactory
                    // cannot decode. The file is written only for decodable bytes. For example, an
                    // HTML error page decodes to null, so temLogo is false and nothing is written.
                    val temLogo = pedido.logoUrl
                        .takeIf { it.isNotBlank() }
                        ?.let(api::baixarLogo)
                        ?.takeIf { BitmapFactory.decodeByteArray(it, 0, it.size) != null }
                        ?.also(arquivoLogo::writeBytes) != null
                    // Deleting matters because gerar() passes any logo file that exists. Without
                    // this, a previous order's logo would be reused.
                    if (!temLogo) arquivoLogo.delete()
                    // Same chain for the TV logo. Its flag is not returned; gerar() relies only on
                    // whether the file exists.
                    val temLogoTv = pedido.tvLogoUrl
                        .takeIf { it.isNotBlank() }
                        ?.let(api::baixarLogo)
                        ?.takeIf { BitmapFactory.decodeByteArray(it, 0, it.size) != null }
                        ?.also(arquivoTvLogo::writeBytes) != null
                    if (!temLogoTv) arquivoTvLogo.delete()
                    pedido to temLogo
                }
            }
            // Back on the main thread after withContext, so views can be touched here.
            b.botaoBuscar.isEnabled = true
            resultado
                .onSuccess { (pedido, temLogo) ->
                    codigo = pedido.code
                    // The panel URL from the response wins. A blank one falls back to the URL
                    // taken from the token.
                    painelUrl = pedido.panelUrl.ifBlank { dados.painelUrl }
                    tokenUrl = pedido.tokenUrl
                    appToken = pedido.appToken
                    nomeApp = pedido.appName.trim()
                    pacote = pedido.packageName.trim()
                    license = pedido.license
                    // Remembered so a later bare code can be paired with this panel.
                    prefs.edit().putString("ultimo_painel", painelUrl).apply()

                    b.textoPainel.text = buildString {
                        append("Painel: $painelUrl")
                        append("\nPedido ${pedido.code} · app.json recebido")
                        if (temLogo) append(" · logotipo do painel")
                    }
                    mostrarResumo(temLogo)
                    b.cardApp.isVisible = true
                    // Saved at once so the loaded order survives even without an onPause.
                    guardar()
                }
                .onFailure { b.textoPainel.text = "Erro: ${it.message ?: "não foi possível consultar o painel"}" }
        }
    }

    private fun mostrarResumo(temLogo: Boolean) {
        b.resumoNome.text = nomeApp.ifBlank { "(sem nome)" }
        b.resumoPacote.text = pacote
        mostrarLogo(temLogo)
    }

    private fun mostrarLogo(temLogo: Boolean) {
        // The preview is shown only when the file exists and this fetch flagged it. An
        // ArteAndroid.decodificar result of null falls back to the gallery icon.
        val arquivo = arquivoLogo.takeIf { it.isFile && temLogo }
        val logo = arquivo?.readBytes()?.let { ArteAndroid.decodificar(it) }
        if (logo != null) {
            b.previewLogo.setImageBitmap(logo)
            b.textoLogo.text = "O painel enviou o logotipo: troca o ícone, o banner da TV e as logos dentro do app."
        } else {
            b.previewLogo.setImageResource(android.R.drawable.ic_menu_gallery)
            b.textoLogo.text = "O painel não enviou logotipo: o app mantém as logos originais."
        }
    }

    /**
     * After a restore there is no fetch flag, so the file's presence stands in for it.
     */
    private fun temLogo() = arquivoLogo.isFile

    /**
     * Seis travas antes de construir: código válido, selo intacto, licença ativa
     * e **deste** domínio, nome, pacote e base embutida. Sem isso o APK não nasce.
     */
    private fun gerar() {
        // A null or unparsable painelUrl gives an empty host, which is still handed to
        // OwnerSeal.state.
        val host = painelUrl?.toHttpUrlOrNull()?.host.orEmpty()
        // Blank after a restore with nothing saved, or before the first successful fetch.
        if (tokenUrl.isBlank() || appToken.isBlank()) {
            return aviso("Leia o código do painel primeiro.")
        }
        if (!OwnerSeal.intact) {
            return explicar(
                "Este Gerador foi alterado: o selo \"Desenvolvido por FULANODEV\" não confere. " +
                    "Baixe o Gerador original na tela Aplicativo do painel.",
            )
        }
        if (!OwnerSeal.state(license, host)) {
            return explicar(
                "Este painel está sem a Chave de compra ativa, ou a licença não é deste " +
                    "domínio. O administrador ativa a chave na tela Aplicativo do painel " +
                    "(/app_.php).",
            )
        }
        if (nomeApp.isEmpty()) return aviso("O painel não enviou o nome do app. Gere o código de novo.")
        // The package name is validated by SysalinPatcher.pacoteValido, not by this class.
        if (!SysalinPatcher.pacoteValido(pacote)) return aviso("O painel enviou um pacote inválido. Gere o código de novo.")
        if (!BaseApk.embutido(this)) {
            return aviso("Este Gerador está sem o APK base do Sysalin.")
        }
        // Saves first so the order that started this build is kept even if the activity is
        // destroyed.
        guardar()
        // Arguments are positional. The logo paths are null whenever the file was deleted or never
        // written.
        BuildService.iniciar(
            this,
            BuildService.Pedido(
                codigo,
                painelUrl,
                nomeApp,
                pacote,
                tokenUrl,
                appToken,
                arquivoLogo.takeIf { it.isFile }?.absolutePath,
                arquivoTvLogo.takeIf { it.isFile }?.absolutePath,
                null,
                Color.TRANSPARENT,
            ),
        )
    }

    /**
     * Returns the APK only when the path in the build state points to an existing file. Otherwise
     * it warns and returns null, so callers can simply return.
     */
    private fun apkAtual(): File? {
        BuildBus.state.value.apkPath?.let { caminho ->
            File(caminho).takeIf { it.isFile }?.let { return it }
        }
        aviso("O APK não está mais no aparelho. Gere de novo.")
        return null
    }

    /**
     * FileProvider throws IllegalArgumentException if the file lies outside the paths configured
     * for this authority.
     */
    private fun uriDoApk(origem: File): Uri =
        FileProvider.getUriForFile(this, "${packageName}.arquivos", origem)

    private fun instalar() {
        val apk = apkAtual() ?: return
        // Without the install-unknown-apps grant, the user is sent to its settings page. There is
        // no automatic retry; Install must be tapped again.
        if (!packageManager.canRequestPackageInstalls()) {
            aviso("Permita instalar apps do Gerador e toque em Instalar de novo.")
            startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
            )
            return
        }
        // The installer receives a content URI plus a read grant, because it cannot open the app's
        // private files directly.
        startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uriDoApk(apk), "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }

    /** Abre o menu de compartilhamento do Android. */
    private fun compartilhar() {
        val apk = apkAtual() ?: return
        // The read grant lets whichever app the user picks in the chooser open the APK through
        // FileProvider.
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND)
                    .setType("application/vnd.android.package-archive")
                    .putExtra(Intent.EXTRA_STREAM, uriDoApk(apk))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "Enviar APK",
            ),
        )
    }

    /** Copia um arquivo para o destino escolhido pelo usuário. */
    private fun copiarPara(origem: File, destino: Uri, ok: String) {
        // A null output stream from openOutputStream hits !!, and the NullPointerException becomes
        // a failure snackbar.
        lifecycleScope.launch {
            val resultado = withContext(Dispatchers.IO) {
                runCatching {
                    contentResolver.openOutputStream(destino)!!.use { saida ->
                        origem.inputStream().use { it.copyTo(saida) }
                    }
                }
            }
            resultado
                .onSuccess { aviso(ok) }
                .onFailure { aviso("Não foi possível salvar (${it.message}).") }
        }
    }

    /** Importa uma chave exportada pelo Gerador, se ela for válida. */
    private fun importarChave(origem: Uri) {
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    // The file is copied to the cache first so an invalid file never overwrites
                    // the current key.
                    val candidata = File(cacheDir, "chave.p12")
                    contentResolver.openInputStream(origem)!!
                        .use { entrada -> candidata.outputStream().use { entrada.copyTo(it) } }
                    val destino = BuildService.chave(this@MainActivity)
                    // check throws when the key is invalid, which fails runCatching. The real key
                    // is overwritten only after validation passes.
                    check(ApkSigning(destino).chaveValida(candidata)) { "inválida" }
                    candidata.copyTo(destino, overwrite = true)
                    candidata.delete()
                }.isSuccess
            }
            aviso(
                if (ok) "Chave importada: os próximos APKs saem com ela."
                else "Esse arquivo não é uma chave exportada pelo Gerador.",
            )
        }
    }

    /**
     * Writes all order fields plus the raw field text. edit {} applies asynchronously, and
     * putString with null removes the key.
     */
    private fun guardar() {
        prefs.edit {
            putString("codigo", codigo)
            putString("painel", painelUrl)
            putString("token_url", tokenUrl)
            putString("app_token", appToken)
            putString("nome", nomeApp)
            putString("pacote", pacote)
            putString("license", license)
            putString("token_campo", b.campoToken.text.toString())
        }
    }

    /**
     * Reads back what guardar() wrote. Null or missing strings become empty for the non-null
     * fields.
     */
    private fun restaurar() {
        codigo = prefs.getString("codigo", null)
        painelUrl = prefs.getString("painel", null)
        tokenUrl = prefs.getString("token_url", "").orEmpty()
        appToken = prefs.getString("app_token", "").orEmpty()
        nomeApp = prefs.getString("nome", "").orEmpty()
        pacote = prefs.getString("pacote", "").orEmpty()
        license = prefs.getString("license", "").orEmpty()
        b.campoToken.setText(prefs.getString("token_campo", ""))
        // A blank tokenUrl means nothing was saved, so the summary cards stay hidden.
        if (tokenUrl.isNotBlank()) {
            mostrarResumo(temLogo())
            b.cardApp.isVisible = true
            b.textoPainel.isVisible = true
            // The panel shown is derived from tokenUrl by AppJson.painelDe when possible, falling
            // back to the saved URL.
            val painel = AppJson.painelDe(tokenUrl) ?: painelUrl.orEmpty()
            val pedido = codigo?.let { "\nPedido $it" }.orEmpty()
            b.textoPainel.text = "Painel: $painel$pedido"
        }
    }

    /** Mostra os cartões de acordo com o estado do build. */
    private fun render(s: BuildState) {
        // An empty log keeps the previous terminal text rather than blanking it.
        if (s.linhas.isNotEmpty()) {
            b.textoTerminal.text = s.linhas.joinToString("\n")
            // Posted so the scroll runs after the new text has been laid out.
            b.rolagemTerminal.post { b.rolagemTerminal.fullScroll(View.FOCUS_DOWN) }
        }

        val trabalhando = s.status == BuildStatus.RODANDO
        // PARADO and ERRO both show the input cards. cardApp needs a loaded order, and the
        // terminal shows in every status except PARADO.
        val parado = s.status == BuildStatus.PARADO || s.status == BuildStatus.ERRO
        b.cardPainel.isVisible = parado
        b.cardApp.isVisible = parado && tokenUrl.isNotBlank()
        b.cardProgresso.isVisible = trabalhando
        b.cardTerminal.isVisible = s.status != BuildStatus.PARADO
        b.cardPronto.isVisible = s.status == BuildStatus.PRONTO

        when (s.status) {
            BuildStatus.RODANDO -> progresso(s.etapa, s.pct)
            BuildStatus.PRONTO -> {
                b.tituloPronto.text = s.tituloPronto
                b.detalhePronto.text = s.detalhePronto
                // The link is updated only on PRONTO. It stays as it was in the other statuses.
                linkPainelAtual = s.linkPainel
                b.botaoLinkPainel.isVisible = s.linkPainel != null
            }
            // The error snackbar appears on every render in ERRO, including redraws after
            // returning to STARTED.
            BuildStatus.ERRO -> s.erro?.let(::aviso)
            BuildStatus.PARADO -> Unit
        }
    }

    /** Barra com porcentagem só entre 1 e 100; fora disso, indeterminada. */
    private fun progresso(etapa: String, pct: Int) {
        // For example, pct 45 gives a determinate bar at 45 and "45%". pct 0 or 150 gives an
        // indeterminate bar and "etapa…" with no percentage.
        if (pct in 1..100) {
            b.barra.isIndeterminate = false
            b.barra.progress = pct
            b.textoProgresso.text = etapa
            b.porcentagem.text = "$pct%"
            b.porcentagem.isVisible = true
        } else {
            b.barra.isIndeterminate = true
            b.textoProgresso.text = "$etapa…"
            b.porcentagem.isVisible = false
        }
    }

    /**
     * Returns Unit, so callers can write "return aviso(...)" to stop right after warning.
     */
    private fun aviso(texto: String) = Snackbar.make(b.root, texto, Snackbar.LENGTH_LONG).show()

    /**
     * Used for longer guidance that needs a dismissable dialog instead of a short snackbar.
     */
    private fun explicar(texto: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle("QR Code do painel")
            .setMessage(texto)
            .setPositiveButton("Entendi", null)
            .show()
    }
}
