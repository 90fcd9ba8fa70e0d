/*
 * Checks that Gerar stops at the licence check, and checks the APK that BuildService builds
 * outside the screen. The APK must be signed, and must carry the order's package name, texts,
 * app.json and resized icons. It must also have been uploaded to the panel and reuse the same key
 * on the next run. The failure paths covered are a base APK without app.json, an upload the panel
 * refuses, and a broken key file. The last test drives BuildBus directly and follows the cards,
 * progress bar and texts that MainActivity shows for each state. Graphics run in NATIVE mode so
 * that icons are really drawn and encoded.
 */
package com.sysalin.gerador

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.android.apksig.ApkVerifier
import com.reandroid.apk.ApkModule
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** J4 and J5: Gerar's checks, and the APK built by BuildService behind the licence check. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GeracaoTest {
    /**
     * This is a var because falhasDaGeracao replaces it with a server that has a 1-byte upload
     * limit. fechar closes whichever server is current at the end.
     */
    private var painel = painel()
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun limpar() = BuildBus.limpar()

    @After
    fun fechar() = painel.close()

    @Test
    fun gerarParaNaLicencaSemIniciarOServico() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Before any fetch, Gerar only shows a notice.
        activity.findViewById<View>(R.id.botaoGerar).performClick()
        assertEquals("Leia o código do painel primeiro.", aviso(activity))

        buscarNaTela(activity, painel)
        activity.findViewById<View>(R.id.botaoGerar).performClick()
        // PainelStub always sends an empty licence, so Gerar stops at the licence dialog and no
        // service is started.
        assertTrue(dialogo()!!.startsWith("Este painel está sem a Chave de compra ativa"))
        assertEquals(null, shadowOf(ctx).nextStartedService)
    }

    /**
     * Reads one entry of target/assets/base.apk, so that a built entry can be compared with the
     * original.
     */
    private fun base(caminho: String) = ZipFile("target/assets/base.apk").use { z -> z.getInputStream(z.getEntry(caminho)).readBytes() }

    /**
     * In a PNG, bytes 16 to 23 are the IHDR width and height. ByteBuffer reads them big-endian by
     * default, so this returns the pair (width, height).
     */
    private fun tamanho(png: ByteArray) = java.nio.ByteBuffer.wrap(png, 16, 8).let { it.int to it.int }

    @Test
    fun geraOApkPersonalizadoAssinadoEEnviado() {
        Visibilidade.naTela = false
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        buscarNaTela(activity, painel)
        gerar(ctx, painel)
        val s = BuildBus.state.value
        // The whole log is the assertion message, so a failure prints the build lines.
        assertEquals(s.linhas.joinToString("\n"), BuildStatus.PRONTO, s.status)
        val apk = File(s.apkPath!!)
        // The output file sits under filesDir/gerados and is named from the package name and the
        // version.
        assertEquals(File(ctx.filesDir, "gerados/com.minhatv.plus-3.2.1.apk"), apk)
        val assinatura = ApkVerifier.Builder(apk).build().verify()
        assertTrue(assinatura.isVerified)

        val modulo = ApkModule.loadApkFile(apk)
        val manifesto = modulo.androidManifest
        assertEquals("com.minhatv.plus", manifesto.packageName)
        val nomes = mutableMapOf<String, String>()
        // Each "element.attribute" key keeps the last value found, so a manifest with several
        // activities or providers would leave only the last one here.
        manifesto.manifestElement.recursiveElements().forEach { e ->
            for (a in listOf("name", "authorities")) e.searchAttributeByName(a)?.let { nomes["${e.name}.$a"] = it.valueString }
        }
        assertEquals("com.sysalin.tv.MainActivity", nomes["activity.name"])
        assertEquals("com.sysalin.tv.Arquivos", nomes["provider.name"])
        assertEquals("com.minhatv.plus.arquivos", nomes["provider.authorities"])
        val textos = modulo.tableBlock.listPackages().flatMap { pacote ->
            pacote.getResources("string").asSequence().flatMap { r -> r.map { r.name to it.resValue.valueAsString } }.toList()
        }
        // Both app_name entries in the resource table must carry the order's app name.
        assertEquals(listOf("Minha TV Plus", "Minha TV Plus"), textos.filter { it.first == "app_name" }.map { it.second })
        // In the about text, the brand word is replaced by the app name while the link keeps its
        // original address.
        assertTrue(("sobre" to "Minha TV Plus TV: ajuda em https://sysalin.example/ajuda") in textos)

        val json = ZipFile(apk).use { z -> JSONObject(String(z.getInputStream(z.getEntry("assets/app.json")).readBytes())) }
        // token_url is the v4 form of the server's url, and app_token and owner come from the
        // order's file. tema is carried over from the base's app.json.
        assertEquals(AppJson.tokenUrlV4(painel.url), json.getString("token_url"))
        assertEquals("tok-minhatv-7f3a", json.getString("app_token"))
        assertEquals("Sysalin", json.getString("owner"))
        assertEquals("escuro", json.getString("tema"))
        ZipFile(apk).use { z ->
            for (icone in listOf("res/mipmap-mdpi-v4/ic_launcher.png", "res/mipmap-hdpi-v4/ic_launcher.png",
                    "res/drawable/banner.png", "res/drawable/app_logo_wordmark.png")) {
                val novo = z.getInputStream(z.getEntry(icone)).readBytes()
                // Every icon must have different bytes from the base, but exactly the same width
                // and height.
                assertTrue(icone, !novo.contentEquals(base(icone)))
                assertEquals(icone, tamanho(base(icone)), tamanho(novo))
            }
        }

        // PainelStub stores the upload as CODE.apk next to avisos.log, so the file must equal the
        // local APK.
        assertTrue(apk.readBytes().contentEquals(File(painel.avisos.parentFile, "$CODIGO.apk").readBytes()))
        assertEquals("${painel.url}/apks/$CODIGO.apk", s.linkPainel)
        esperar { activity.findViewById<View>(R.id.botaoLinkPainel).isShown }
        assertTrue(activity.findViewById<TextView>(R.id.detalhePronto).text.endsWith("Link no painel: ${s.linkPainel}"))

        // The key made on the first run is reused, so the second APK has the same signer
        // certificates.
        gerar(ctx, painel)
        val segunda = ApkVerifier.Builder(File(BuildBus.state.value.apkPath!!)).build().verify()
        assertEquals(assinatura.signerCertificates, segunda.signerCertificates)
    }

    @Test
    fun falhasDaGeracao() {
        Visibilidade.naTela = false
        val semAppJson = File(ctx.cacheDir, "sem-app-json.apk")
        // The base here is a zip holding only an empty AndroidManifest.xml entry, and gerar passes
        // its path as the base.
        ZipOutputStream(semAppJson.outputStream()).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")) }
        gerar(ctx, painel, semAppJson.path)
        assertEquals(BuildStatus.ERRO, BuildBus.state.value.status)
        // The failure is sent to the panel as a form POST, which PainelStub logs as "CODE erro"
        // followed by the message.
        assertTrue(painel.avisos.readText().startsWith("$CODIGO erro O APK base não tem assets/app.json"))
        val gerenciador = ctx.getSystemService(NotificationManager::class.java)
        val notificacoes = shadowOf(gerenciador)
        // With naTela false, the failure posts notification 102 titled "Falha ao gerar".
        assertEquals("Falha ao gerar", notificacoes.getNotification(102).extras.getString("android.title"))

        painel.close()
        // Any APK is larger than 1 byte, so the upload gets a 413 answer. The new server also has
        // a fresh temporary folder, so avisos.log starts empty.
        painel = painel(limiteUpload = 1)
        // A key file with text that is not a key must be replaced, because afterwards chaveValida
        // accepts it and the APK verifies.
        BuildService.chave(ctx).writeText("não é uma chave")
        Visibilidade.naTela = true
        // Clearing notifications first means a missing 102 at the end reflects this run alone.
        gerenciador.cancelAll()
        gerar(ctx, painel)
        val s = BuildBus.state.value
        assertEquals(BuildStatus.PRONTO, s.status)
        // A refused upload still ends as ready, but with no panel link. The notice sent to the
        // panel ends in "(sem upload)".
        assertEquals(null, s.linkPainel)
        assertTrue(painel.avisos.readText().matches(Regex("$CODIGO gerado Minha TV Plus · .* \\(sem upload\\)\n")))
        assertTrue(ApkSigning(BuildService.chave(ctx)).chaveValida(BuildService.chave(ctx)))
        assertTrue(ApkVerifier.Builder(File(s.apkPath!!)).build().verify().isVerified)
        assertEquals(null, notificacoes.getNotification(102))
    }

    @Test
    fun telaAcompanhaOEstadoDaGeracao() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun visivel(id: Int) = activity.findViewById<View>(id).isShown
        fun texto(id: Int) = activity.findViewById<TextView>(id).text.toString()
        val barra = activity.findViewById<ProgressBar>(R.id.barra)

        // BuildBus is driven directly with no service running. The screen only watches its state.
        BuildBus.reiniciar()
        BuildBus.etapa("Assinando o APK", 45)
        esperar { visivel(R.id.cardProgresso) }
        assertFalse(visivel(R.id.cardPainel) || barra.isIndeterminate)
        // A step with 45 shows a determinate bar at 45 and the text "45%".
        assertEquals(45, barra.progress)
        assertEquals("45%", texto(R.id.porcentagem))
        // A step with 0 switches the bar to indeterminate, hides the percentage and adds an
        // ellipsis to the step text.
        BuildBus.etapa("Enviando o APK para o painel", 0)
        esperar { barra.isIndeterminate }
        assertEquals("Enviando o APK para o painel…", texto(R.id.textoProgresso))
        assertFalse(visivel(R.id.porcentagem))

        // The arguments are the APK path, title, detail and panel link. Passing a link makes the
        // copy-link button visible.
        BuildBus.pronto("/x/app.apk", "App está pronto", "com.app · 1.0", "https://painel.example/app.apk")
        esperar { visivel(R.id.cardPronto) }
        assertEquals("App está pronto", texto(R.id.tituloPronto))
        assertTrue(visivel(R.id.botaoLinkPainel) && visivel(R.id.cardTerminal))
        assertFalse(visivel(R.id.cardProgresso) || visivel(R.id.cardPainel))

        BuildBus.reiniciar()
        // An error brings the panel card back. The terminal's last line becomes "FALHOU: " plus
        // the message, which is also shown in a Snackbar.
        BuildBus.erro("Deu errado")
        esperar { visivel(R.id.cardPainel) }
        assertTrue(visivel(R.id.cardTerminal) && texto(R.id.textoTerminal).endsWith("FALHOU: Deu errado"))
        assertFalse(visivel(R.id.cardPronto) || visivel(R.id.cardProgresso))
        assertEquals("Deu errado", aviso(activity))
    }
}
