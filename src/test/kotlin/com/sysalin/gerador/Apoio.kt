/*
 * Shared helpers for the Robolectric tests. painel starts a PainelStub server from the order
 * files, with the certificate named by javax.net.ssl.trustStore. esperar and aviso drive the main
 * looper while work runs on other threads, and search the view tree. buscar works through the
 * screen. gerar skips the screen and starts BuildService with the same Pedido that MainActivity
 * would build.
 */
package com.sysalin.gerador

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import painel.PainelStub

/** The panel stand-in with its shipped orders, on this machine, behind the certificate the runs trust. */
fun painel(limiteUpload: Long = Long.MAX_VALUE) = PainelStub(
    File("stubs/painel/pedidos"),
    Files.createTempDirectory("painel").toFile(),
    File(System.getProperty("javax.net.ssl.trustStore")),
    limiteUpload = limiteUpload,
)

/**
 * This order code has a file among the stub's orders; tokens, download links and received-APK
 * names are all built from it.
 */
const val CODIGO = "TV2025AB"

/** Runs the main looper until [pronto] holds, while the IO threads work. */
fun esperar(segundos: Int = 30, pronto: () -> Boolean) {
    // The deadline is in milliseconds. When it passes, check throws IllegalStateException with
    // "tempo esgotado".
    val fim = System.currentTimeMillis() + segundos * 1000L
    while (!pronto()) {
        check(System.currentTimeMillis() < fim) { "tempo esgotado" }
        // idle runs the main-thread work posted from background threads, and the sleep gives those
        // threads time. With the default 30 seconds, that is at most about 1500 rounds.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The newest Snackbar's text. */
fun aviso(activity: Activity): String? {
    // Idling first puts Snackbars that were posted but not yet shown into the view tree.
    shadowOf(Looper.getMainLooper()).idle()
    val textos = mutableListOf<String>()
    fun procurar(v: View) {
        if (v.id == com.google.android.material.R.id.snackbar_text) textos += (v as TextView).text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) procurar(v.getChildAt(i))
    }
    procurar(activity.window.decorView)
    // The search is depth-first, so the last match in tree order is returned; null means no
    // Snackbar is present.
    return textos.lastOrNull()
}

/**
 * Gives null when there is no dialog yet or the dialog has no standard message view.
 */
fun dialogo(): String? = ShadowDialog.getLatestDialog()
    ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/** Types [texto] and taps Buscar, waiting until the fetch is over (the button is enabled again). */
fun buscar(activity: MainActivity, texto: String) {
    activity.findViewById<TextView>(R.id.campoToken).text = texto
    activity.findViewById<View>(R.id.botaoBuscar).performClick()
    // The wait ends only once Buscar is enabled again. This assumes the button is disabled while
    // the fetch runs.
    esperar { activity.findViewById<View>(R.id.botaoBuscar).isEnabled }
}

/** Fetches the stand-in panel's order on the screen, as the user does with the token. */
fun buscarNaTela(activity: MainActivity, painel: PainelStub) = buscar(activity, Token.criar(painel.url, CODIGO))

/**
 * Starts BuildService with the Pedido that MainActivity.gerar() sends for the panel's order (the
 * licence check before it always refuses here), and waits until the service stops itself.
 */
fun gerar(ctx: Context, painel: PainelStub, base: String? = null) {
    val p = PainelApi(painel.url).buscarPedido(CODIGO)
    // A logo path is passed only when that file exists in filesDir. Without an earlier fetch on
    // screen, the Pedido gets null logos.
    fun arquivo(nome: String) = File(ctx.filesDir, nome).takeIf { it.isFile }?.absolutePath
    val pedido = BuildService.Pedido(
        p.code, p.panelUrl.ifBlank { painel.url }, p.appName.trim(), p.packageName.trim(), p.tokenUrl,
        p.appToken, arquivo("logo.img"), arquivo("logo_tv.img"), base, Color.TRANSPARENT,
    )
    val intent = pedido.para(Intent(ctx, BuildService::class.java))
    // startCommand(0, 1) delivers the intent with flags 0 and startId 1. The wait then needs the
    // service to stop itself when done, whether it succeeds or fails, or the helper times out.
    val servico = Robolectric.buildService(BuildService::class.java, intent).create()
        .startCommand(0, 1).get()
    esperar { shadowOf(servico).isStoppedBySelf }
}
