/*
 * Checks how an order is found: by a full token, by the code alone once a panel is known, and by a
 * token returned from the QR reader. It also checks that inputs which cannot be queried are
 * refused with a notice, a dialog, or an error in the panel text. Each test opens its own
 * MainActivity against its own PainelStub server.
 */
package com.sysalin.gerador

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.google.zxing.client.android.Intents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J2 and J3: the order code read or typed, and the order fetched from the panel. */
@RunWith(RobolectricTestRunner::class)
class BuscaTest {
    private val painel = painel()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After
    fun fechar() = painel.close()

    /**
     * The shared helper returns only when Buscar is enabled again.
     */
    private fun buscar(texto: String) = buscar(activity, texto)

    private fun texto(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun tokenBuscaOPedidoEDepoisBastaOCodigo() {
        buscar(Token.criar(painel.url, CODIGO))
        assertEquals("Minha TV Plus", texto(R.id.resumoNome))
        assertEquals("com.minhatv.plus", texto(R.id.resumoPacote))
        assertTrue(activity.findViewById<View>(R.id.cardApp).isVisible)
        val logo = (activity.findViewById<ImageView>(R.id.previewLogo).drawable as BitmapDrawable).bitmap
        assertEquals(128, logo.width)

        // The panel text is cleared first, so the check that follows can only pass on text written
        // by the code-only fetch.
        activity.findViewById<TextView>(R.id.textoPainel).text = ""
        // The lowercase code alone reuses the panel remembered from the token fetch, and the order
        // is shown with the code upper-cased.
        buscar(CODIGO.lowercase())
        assertEquals("Painel: ${painel.url}\nPedido $CODIGO · app.json recebido · logotipo do painel", texto(R.id.textoPainel))
    }

    @Test
    fun leitorDeQrDevolveOTokenQueEBuscado() {
        activity.findViewById<View>(R.id.botaoLer).performClick()
        val pedido = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LeitorQr::class.java.name, pedido.intent.component?.className)

        // The spaces around the scanned token are trimmed before it goes into the field, and the
        // fetch starts without a click on Buscar.
        val lido = Intent().putExtra(Intents.Scan.RESULT, " ${Token.criar(painel.url, CODIGO)} ")
        shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_OK, lido)
        assertEquals(Token.criar(painel.url, CODIGO), texto(R.id.campoToken))
        esperar { texto(R.id.resumoNome) == "Minha TV Plus" }
    }

    @Test
    fun buscaRecusaOQueNaoDaParaConsultar() {
        buscar("")
        assertEquals("Leia o QR Code ou digite o código da tela Aplicativo do painel.", aviso(activity))

        // Robolectric resets app storage between tests, so no panel is known here. A bare code
        // therefore opens the first-time dialog.
        buscar(CODIGO)
        assertTrue(dialogo()!!.startsWith("Na primeira vez"))

        // A plain http panel is refused with a dialog, before any request is made.
        buscar(Token.criar("http://painel.example", CODIGO))
        assertTrue(dialogo()!!.startsWith("O painel http://painel.example está sem HTTPS"))

        // PainelStub answers 404 for this code. Its error is shown after "Erro: " and the app card
        // stays hidden.
        buscar(Token.criar(painel.url, "ZZ99ZZ99"))
        assertEquals("Erro: Pedido ZZ99ZZ99 não encontrado neste painel.", texto(R.id.textoPainel))
        assertTrue(!activity.findViewById<View>(R.id.cardApp).isVisible)
    }
}
