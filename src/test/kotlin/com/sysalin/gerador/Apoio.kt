package com.sysalin.gerador

import android.os.Looper
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf
import painel.PainelStub

/** The panel stand-in with its shipped orders, on this machine, behind the certificate the runs trust. */
fun painel(limiteUpload: Long = Long.MAX_VALUE) = PainelStub(
    File("stubs/painel/pedidos"),
    Files.createTempDirectory("painel").toFile(),
    File(System.getProperty("javax.net.ssl.trustStore")),
    limiteUpload = limiteUpload,
)

const val CODIGO = "TV2025AB"

/** Runs the main looper until [pronto] holds, while the IO threads work. */
fun esperar(segundos: Int = 30, pronto: () -> Boolean) {
    val fim = System.currentTimeMillis() + segundos * 1000L
    while (!pronto()) {
        check(System.currentTimeMillis() < fim) { "tempo esgotado" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** What the screen shows last: the newest Snackbar text, or else the newest dialog's message. */
fun aviso(activity: android.app.Activity): String? {
    shadowOf(Looper.getMainLooper()).idle()
    val id = com.google.android.material.R.id.snackbar_text
    return activity.window.decorView.rootView.findViewById<android.widget.TextView>(id)?.text?.toString()
}

fun dialogo(): String? = (org.robolectric.shadows.ShadowDialog.getLatestDialog())
    ?.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString()
