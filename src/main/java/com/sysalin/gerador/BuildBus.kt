package com.sysalin.gerador

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Publicador singleton do progresso do build: etapa atual, percentual e linhas de log.
 */
object BuildBus {
    val state = MutableStateFlow(BuildState())
    private var ultimaEtapa: String? = null
    private fun hora(): String = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

    /**
     * Clearing ultimaEtapa lets the first etapa of the next build log again.
     */
    fun reiniciar() { ultimaEtapa = null; state.value = BuildState(status = BuildStatus.RODANDO) }
    fun limpar() { ultimaEtapa = null; state.value = BuildState() }

    @Synchronized
    fun linha(texto: String) {
        // Only the newest 300 lines are kept, and older ones are dropped.
        val novas = state.value.linhas + "${hora()}  $texto"
        state.value = state.value.copy(
            linhas = if (novas.size > 300) novas.takeLast(300) else novas,
        )
    }

    /** Define a etapa atual + progresso geral. Registra uma linha na etapa (sem repetir). */
    fun etapa(texto: String, pct: Int) {
        state.value = state.value.copy(status = BuildStatus.RODANDO, etapa = texto, pct = pct)
        // Repeated progress updates for the same step add only one log line.
        if (texto != ultimaEtapa) { ultimaEtapa = texto; linha(texto) }
    }

    fun pronto(apk: String, titulo: String, detalhe: String, linkPainel: String? = null) {
        // The log lines from copy stay visible on the finished screen.
        state.value = state.value.copy(
            status = BuildStatus.PRONTO, etapa = "Pronto", pct = 100,
            apkPath = apk, tituloPronto = titulo, detalhePronto = detalhe,
            linkPainel = linkPainel,
        )
    }

    fun erro(msg: String) {
        // The failure is logged before status becomes ERRO.
        linha("FALHOU: $msg")
        state.value = state.value.copy(status = BuildStatus.ERRO, erro = msg)
    }
}
