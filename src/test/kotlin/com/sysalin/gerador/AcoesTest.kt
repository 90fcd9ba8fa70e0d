/*
 * Covers what the screen does once an APK is built: installing, saving, sharing and copying the
 * panel link, then going back. It also covers exporting and importing the signing key, copying the
 * log, and getting typed text back after the activity is destroyed. Each test builds one
 * MainActivity and its own PainelStub server. It reaches the ready state by fetching the order on
 * screen and then running BuildService directly through gerar. Results are read from Robolectric's
 * shadows: started intents, received activity results, the clipboard and Snackbar texts.
 * BuildBus.state is shared by every test, so it is cleared before each one.
 */
package com.sysalin.gerador

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.android.apksig.ApkVerifier
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J7 to J10: what the user does with the finished APK, the signing key, the log and the saved state. */
@RunWith(RobolectricTestRunner::class)
class AcoesTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own PainelStub server, and
     * fechar closes it afterwards.
     */
    private val painel = painel()
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * The controller is kept, not just the activity, so that the restart test can pause, stop and
     * destroy this same activity.
     */
    private val controle = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controle.get()
    /**
     * Reads apkPath again on each use, so it always follows the latest generation. The !! fails
     * the test when no APK has been built yet.
     */
    private val apk get() = File(BuildBus.state.value.apkPath!!)

    @Before
    fun limpar() = BuildBus.limpar()

    @After
    fun fechar() = painel.close()

    private fun clicar(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Returns only once the ready card is on screen. isShown needs the card and all its ancestors
     * to be visible.
     */
    private fun pronto() {
        buscarNaTela(activity, painel)
        gerar(ctx, painel)
        esperar { activity.findViewById<View>(R.id.cardPronto).isShown }
    }

    /** Answers the document picker that the last click opened with [arquivo], and waits for the notice. */
    private fun escolher(arquivo: File): String {
        // The notice is taken before the result is answered, and the wait ends only when the
        // newest Snackbar text changes. So the expected notice must differ from the one already
        // showing.
        val antes = aviso(activity)
        val pedido = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(arquivo)))
        esperar { aviso(activity) != antes }
        return aviso(activity)!!
    }

    private fun certificado() = ApkVerifier.Builder(apk).build().verify().signerCertificates

    private fun areaDeTransferencia() =
        ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun apkProntoInstalaSalvaCompartilhaEVolta() {
        pronto()
        // While the package manager denies installs from unknown sources, Instalar must open that
        // settings page for this package and not the installer.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
        clicar(R.id.botaoInstalar)
        val ajustes = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.action)
        assertEquals("package:com.sysalin.gerador", ajustes.dataString)

        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        clicar(R.id.botaoInstalar)
        val instalar = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalar.action)
        assertEquals("com.sysalin.gerador.arquivos", instalar.data!!.authority)
        assertEquals("application/vnd.android.package-archive", instalar.type)
        assertTrue(instalar.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content resolver proves that the provider URI handed to the
        // installer serves the same bytes as the built APK.
        assertTrue(ctx.contentResolver.openInputStream(instalar.data!!)!!.use { it.readBytes() }.contentEquals(apk.readBytes()))

        clicar(R.id.botaoSalvar)
        val salvo = File(ctx.cacheDir, "salvo.apk")
        assertEquals("APK salvo.", escolher(salvo))
        assertTrue(salvo.readBytes().contentEquals(apk.readBytes()))

        clicar(R.id.botaoCompartilhar)
        val escolha = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, escolha.action)
        val envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        // Sharing must attach the very same content URI that installing used.
        assertEquals(instalar.data, envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        clicar(R.id.botaoLinkPainel)
        assertEquals("${painel.url}/apks/$CODIGO.apk", areaDeTransferencia())

        // With the file deleted and the started intents cleared, each of the three buttons must
        // show the notice and start nothing. So each button checks the file before acting.
        apk.delete()
        shadowOf(activity).clearNextStartedActivities()
        for (botao in listOf(R.id.botaoInstalar, R.id.botaoSalvar, R.id.botaoCompartilhar)) {
            clicar(botao)
            assertEquals("O APK não está mais no aparelho. Gere de novo.", aviso(activity))
            assertEquals(null, shadowOf(activity).nextStartedActivity)
        }

        clicar(R.id.botaoNovo)
        esperar { activity.findViewById<View>(R.id.cardPainel).isShown }
        assertFalse(activity.findViewById<View>(R.id.cardPronto).isShown)
    }

    @Test
    fun chaveExportadaVoltaPorImportacao() {
        // Before any generation there is no key file, so Exportar only shows a notice and opens no
        // picker.
        clicar(R.id.botaoExportarChave)
        assertEquals("A chave é criada na primeira geração.", aviso(activity))
        pronto()
        val primeira = certificado()
        clicar(R.id.botaoExportarChave)
        val exportada = File(ctx.cacheDir, "exportada.p12")
        assertEquals("Chave exportada. Guarde em local seguro.", escolher(exportada))
        // The exported file must match BuildService.chave byte for byte.
        assertTrue(exportada.readBytes().contentEquals(BuildService.chave(ctx).readBytes()))

        // Deleting the key and generating again makes a second, different key (outra). That way
        // the later import can be told apart from it.
        BuildService.chave(ctx).delete()
        gerar(ctx, painel)
        val outra = BuildService.chave(ctx).readBytes()
        clicar(R.id.botaoImportarChave)
        // A file that is not a key must be refused, and the current key must stay exactly as it
        // was.
        val lixo = File(ctx.cacheDir, "lixo.p12").apply { writeText("não é chave") }
        assertEquals("Esse arquivo não é uma chave exportada pelo Gerador.", escolher(lixo))
        assertTrue(outra.contentEquals(BuildService.chave(ctx).readBytes()))

        clicar(R.id.botaoImportarChave)
        assertEquals("Chave importada: os próximos APKs saem com ela.", escolher(exportada))
        gerar(ctx, painel)
        // The APK built after the import has the first run's signer certificates, which shows the
        // exported key really came back.
        assertEquals(primeira, certificado())
    }

    @Test
    fun copiarRegistroLevaAsLinhasDoTerminal() {
        pronto()
        clicar(R.id.botaoCopiarLog)
        // The clipboard holds every terminal line, joined by newlines. Its text must include the
        // signing line.
        assertEquals(BuildBus.state.value.linhas.joinToString("\n"), areaDeTransferencia())
        assertTrue(areaDeTransferencia().contains("APK assinado"))
    }

    @Test
    fun pedidoETextoDigitadoVoltamDepoisDeReiniciar() {
        buscarNaTela(activity, painel)
        activity.findViewById<TextView>(R.id.campoToken).text = "meio digitado"
        // No saveInstanceState runs before destroy, and the new activity starts with no bundle. So
        // the typed token, the app card and the order can only come back from what the app stored
        // outside the activity.
        controle.pause().stop().destroy()

        val nova = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun texto(id: Int) = nova.findViewById<TextView>(id).text.toString()
        assertEquals("meio digitado", texto(R.id.campoToken))
        assertTrue(nova.findViewById<View>(R.id.cardApp).isShown)
        assertEquals("Minha TV Plus", texto(R.id.resumoNome))
        assertEquals("Painel: ${painel.url}\nPedido $CODIGO", texto(R.id.textoPainel))
    }
}
