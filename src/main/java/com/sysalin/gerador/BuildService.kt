/*
 * Builds a customised APK in the background and reports its progress as it goes. It copies a
 * chosen base APK or extracts the built-in one, patches it with the requested name, package, token
 * and icons, signs it with a keystore kept in internal storage, and can upload it to a panel.
 * iniciar packs a Pedido into Intent extras, and onStartCommand rebuilds it, goes foreground at
 * once and runs gerar on an IO coroutine. Each progress step passes through anda into both
 * BuildBus and the progress notification. finalizar then reads BuildBus's final state to choose
 * the closing notification and stops the service.
 */
package com.sysalin.gerador

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Serviço em primeiro plano que faz o patch, a assinatura e o envio ao painel.
 *
 * O progresso aparece na barra de notificações e tudo é espelhado no
 * [BuildBus] para a tela atualizar enquanto está aberta.
 */
class BuildService : Service() {

    /**
     * Holds the generation in progress; onStartCommand checks it to drop overlapping starts, and
     * onDestroy cancels it.
     */
    private var job: Job? = null
    /**
     * Uses SupervisorJob so one failed child does not cancel the scope, and the IO dispatcher
     * because copying, patching, signing and uploading are blocking work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val dados    = intent?.let { Pedido.de(it) }
        // Pedido.de returns null only when the token_url extra is absent; the service then stops
        // without going foreground.
        if (dados == null) { stopSelf(); return START_NOT_STICKY }

        criarCanais()
        // Tem de chamar startForeground logo, antes de qualquer trabalho assíncrono —
        // senão a plataforma derruba o serviço.
        subirForeground(notificacaoProgresso("Preparando…", 0))

        // A repeated start has already re-posted "Preparando…" above before it is dropped here;
        // the running job's next anda call overwrites that text.
        if (job?.isActive == true) return START_NOT_STICKY   // já gerando: ignora a repetição
        // Only a run that will actually start resets the bus.
        BuildBus.reiniciar()

        // gerar reports panel failures itself and rethrows, so every error ends up in
        // BuildBus.erro here, and finalizar runs after both success and failure.
        job = scope.launch {
            try {
                gerar(dados)
            } catch (t: Throwable) {
                BuildBus.erro(t.message ?: "Falha ao gerar.")
            }
            finalizar()
        }
        return START_NOT_STICKY   // não reinicia sozinho
    }

    private fun gerar(p: Pedido) {
        // These fixed cache names are safe only because a second run cannot start while the job is
        // active.
        val baseTmp   = File(cacheDir, "base.apk")
        val semAssinar = File(cacheDir, "sem-assinar.apk")
        // Without a panel URL there is no client, so the upload step and both failure notices are
        // skipped.
        val api       = p.painelUrl?.let { PainelApi(it) }

        try {
            BuildBus.linha("Aplicativo: ${p.nomeApp}")
            BuildBus.linha("Pacote: ${p.pacote}")
            AppJson.painelDe(p.tokenUrl)?.let { BuildBus.linha("Painel: $it") }

            // O APK de base: o arquivo que você escolheu, ou o Sysalin embutido.
            if (p.basePath != null) {
                anda("Copiando o APK base", 0)
                // overwrite = true replaces any base.apk left in the cache by an earlier failed
                // run.
                File(p.basePath).copyTo(baseTmp, overwrite = true)
                BuildBus.linha("APK base escolhido (${tamanho(baseTmp)})")
            } else {
                // extrair reports a percentage through the callback, which drives the same
                // progress path as the patch stages.
                BaseApk.extrair(this, baseTmp) { anda("Preparando o APK base", it) }
                BuildBus.linha("APK base embutido (${tamanho(baseTmp)})")
            }

            // versao yields a (name, code) pair or null; the name is reused in the output file
            // name and in the final summary.
            val versao = BaseApk.versao(this, baseTmp)
            versao?.let { (nome, code) ->
                BuildBus.linha("Versão do Sysalin: $nome ($code)")
            }

            // Logo: só regenera os ícones se o usuário escolheu um arquivo novo.
            val logo = p.logoPath?.let { File(it).takeIf(File::isFile) }?.let { f ->
                ArteAndroid.decodificar(f.readBytes())?.let {
                    // When no colour was chosen (0, TRANSPARENT), the third argument falls back to
                    // BLACK while the second stays 0; for example, fundoIcone 0xFF112233 is passed
                    // in both positions.
                    ArteAndroid(it, p.fundoIcone, p.fundoIcone.takeIf { c -> c != Color.TRANSPARENT } ?: Color.BLACK)
                }.also {
                    if (it == null) BuildBus.linha("Não foi possível ler o logotipo; mantendo as logos originais.")
                }
            }
            // logo is null when no path was given, the path is not a file, or decoding failed; in
            // the last case two log lines appear.
            if (logo == null) BuildBus.linha("Sem logotipo novo: logos originais mantidas.")

            // Logotipo da Android TV, se fornecido.
            val bannerTv = p.tvLogoPath?.let { File(it).takeIf(File::isFile) }?.let { f ->
                ArteAndroid.decodificar(f.readBytes())?.also {
                    BuildBus.linha("Logotipo da Android TV recebido: banner próprio da TV.")
                }?.let {
                    ArteAndroid(it, Color.TRANSPARENT, Color.BLACK, 0.98f, 0.98f)
                }
            }

            // The patcher reads baseTmp and writes semAssinar; the first lambda relays stage
            // progress and the second forwards log lines.
            SysalinPatcher.aplicar(
                baseTmp,
                semAssinar,
                SysalinPatcher.Opcoes(p.nomeApp, p.pacote, p.tokenUrl, p.appToken, logo, bannerTv),
                { etapa, pct -> anda(etapa, pct) },
                { BuildBus.linha(it) },
            )
            // Runs only after a successful patch; on failure base.apk stays in the cache until the
            // next run overwrites it.
            baseTmp.delete()

            anda("Assinando o APK", 0)
            // The folder is emptied before signing, so a failed signature leaves no earlier APK
            // behind either.
            val pasta = File(filesDir, "gerados").apply { mkdirs() }
            // Guarda só o último gerado.
            pasta.listFiles()?.forEach { it.delete() }
            // Any character outside letters, digits, '.', '_' and '-' becomes '_'; for example,
            // package com.ex.tv with version "2.1 beta" gives com.ex.tv-2.1_beta.apk, and with no
            // version gives com.ex.tv-app.apk.
            val saida = File(
                pasta,
                "${p.pacote}-${versao?.first ?: "app"}.apk"
                    .replace(Regex("[^A-Za-z0-9._-]"), "_")
            )
            // The keystore file comes from chave, so every build is signed with the same file in
            // filesDir.
            ApkSigning(chave(this)).assinar(semAssinar, saida)
            semAssinar.delete()
            BuildBus.linha("APK assinado (${tamanho(saida)})")

            // Envia o APK ao painel; se falhar, o APK gerado continua aqui.
            var link: String? = null
            // An upload needs both a panel client and a code; if either is missing, the APK stays
            // only on the device.
            if (api != null && p.codigo != null) {
                anda("Enviando o APK para o painel", 0)
                BuildBus.linha("Enviando o APK ao painel (${tamanho(saida)})…")
                // enviarApk returns the panel link, or null when the upload did not succeed.
                link = api.enviarApk(p.codigo, saida, "${p.nomeApp} · ${tamanho(saida)}")
                if (link != null) BuildBus.linha("APK no painel: $link")
                else {
                    BuildBus.linha("Não deu para enviar ao painel (o APK já está pronto aqui). " +
                        "Confira o limite de upload do PHP.")
                    // Avisa o painel que o APK foi gerado, mas sem upload.
                    api.avisar(p.codigo, true, "${p.nomeApp} · ${tamanho(saida)} (sem upload)")
                }
            }

            // When versao is null, the summary line shows an empty slot between the two '·'
            // separators; the link line is appended only when an upload succeeded.
            BuildBus.pronto(
                saida.absolutePath,
                "${p.nomeApp} está pronto",
                "${p.pacote} · ${versao?.first ?: ""} · ${tamanho(saida)}\n" +
                    "Instale aqui ou salve/compartilhe para a TV." +
                    (link?.let { "\nLink no painel: $it" } ?: ""),
                link,
            )
        } catch (t: Throwable) {
            // Avisa o painel da falha.
            p.codigo?.let { api?.avisar(it, false, t.message ?: "falha") }
            // The error is rethrown after the panel is told, so onStartCommand can publish it
            // through BuildBus.erro.
            throw t
        }
    }

    /**
     * Keeps the on-screen progress and the notification in step with a single call.
     */
    private fun anda(texto: String, pct: Int) {
        BuildBus.etapa(texto, pct)
        notificar(NOTIF_PROGRESSO, notificacaoProgresso(texto, pct))
    }

    private fun finalizar() {
        // Read after gerar has returned or thrown, so this is the final status of the run.
        val s = BuildBus.state.value
        // Removes the progress notification (id 101) together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)

        // Any status other than PRONTO or ERRO falls back to a generic "process ended" message.
        val (titulo, texto) = when (s.status) {
            BuildStatus.PRONTO -> "Aplicativo pronto" to s.tituloPronto
            BuildStatus.ERRO   -> "Falha ao gerar"    to (s.erro ?: "Abra o Gerador para ver o motivo.")
            else -> "Gerador" to "Processo encerrado."
        }
        // Se a tela estiver aberta, o BuildBus já atualizou a interface — não precisa
        // de notificação. Se estiver minimizada, o usuário tem de ser avisado.
        if (!Visibilidade.naTela) {
            // Uses its own id (102), so this notification is not removed along with the foreground
            // one.
            notificar(NOTIF_FIM, notificacaoFim(titulo, texto, s.status == BuildStatus.PRONTO))
        }
        // Stopping the service triggers onDestroy.
        stopSelf()
    }

    // ── Notificações ─────────────────────────────────────────────────────────

    private fun criarCanais() {
        // Creating an existing channel again is harmless, and Android keeps whatever importance
        // the user has already changed.
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH_PROG, "Progresso da geração", NotificationManager.IMPORTANCE_LOW)
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_FIM, "Aplicativo pronto", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for both notifications;
     * SINGLE_TOP avoids stacking a second MainActivity on top of itself.
     */
    private fun abrirApp(): PendingIntent = PendingIntent.getActivity(
        this, 0,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * A pct outside 1..100 shows an indeterminate bar and a trailing "…"; for example, pct 45
     * shows "texto — 45%" with a determinate bar at 45.
     */
    private fun notificacaoProgresso(texto: String, pct: Int): Notification =
        NotificationCompat.Builder(this, CH_PROG)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Gerando o aplicativo")
            .setContentText(texto + if (pct in 1..100) " — $pct%" else "…")
            .setProgress(100, pct.coerceIn(0, 100), pct !in 1..100)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(abrirApp())
            .build()

    private fun notificacaoFim(titulo: String, texto: String, ok: Boolean): Notification =
        NotificationCompat.Builder(this, CH_FIM)
            .setSmallIcon(if (ok) android.R.drawable.stat_sys_download_done else android.R.drawable.stat_notify_error)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
            .setAutoCancel(true)
            .setContentIntent(abrirApp())
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

    private fun subirForeground(n: Notification) {
        // From Android Q on, the foreground type must be declared, and here it is data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_PROGRESSO, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_PROGRESSO, n)
        }
    }

    /** Falhas ao notificar são ignoradas. */
    private fun notificar(id: Int, n: Notification) =
        runCatching { getSystemService(NotificationManager::class.java).notify(id, n) }

    override fun onDestroy() {
        super.onDestroy()
        // gerar has no suspension points, so this cancellation does not interrupt work already in
        // progress inside it.
        job?.cancel()
    }

    /**
     * Only started, never bound.
     */
    override fun onBind(intent: Intent?) = null

    /** Tudo que o serviço precisa para gerar. */
    data class Pedido(
        val codigo: String?,
        val painelUrl: String?,
        val nomeApp: String,
        val pacote: String,
        val tokenUrl: String,
        val appToken: String,
        val logoPath: String?,
        val tvLogoPath: String?,
        val basePath: String?,
        val fundoIcone: Int,          // cor de fundo do ícone (ARGB); 0 = nenhuma escolhida
    ) {
        /**
         * The extra keys must match the ones de reads back.
         */
        fun para(i: Intent) = i
            .putExtra("codigo", codigo)
            .putExtra("painel", painelUrl)
            .putExtra("nome", nomeApp)
            .putExtra("pacote", pacote)
            .putExtra("token_url", tokenUrl)
            .putExtra("app_token", appToken)
            .putExtra("logo", logoPath)
            .putExtra("tv_logo", tvLogoPath)
            .putExtra("base", basePath)
            .putExtra("fundo", fundoIcone)

        companion object {
            // Only token_url is required; missing strings become "" or null, and a missing colour
            // becomes TRANSPARENT (0).
            fun de(i: Intent): Pedido? = Pedido(
                codigo     = i.getStringExtra("codigo"),
                painelUrl  = i.getStringExtra("painel"),
                nomeApp    = i.getStringExtra("nome") ?: "",
                pacote     = i.getStringExtra("pacote") ?: "",
                tokenUrl   = i.getStringExtra("token_url") ?: return null,
                appToken   = i.getStringExtra("app_token") ?: "",
                logoPath   = i.getStringExtra("logo"),
                tvLogoPath = i.getStringExtra("tv_logo"),
                basePath   = i.getStringExtra("base"),
                fundoIcone = i.getIntExtra("fundo", Color.TRANSPARENT),
            )
        }
    }

    companion object {
        private const val CH_PROG = "gerador_progresso"
        private const val CH_FIM = "gerador_fim"
        /**
         * Shared by startForeground and anda, so each progress update replaces the foreground
         * notification instead of adding a new one.
         */
        private const val NOTIF_PROGRESSO = 101
        private const val NOTIF_FIM = 102

        /** A chave de assinatura vive no armazenamento interno do app. */
        fun chave(ctx: Context): File = File(ctx.filesDir, "gerador.keystore")

        fun tamanho(f: File): String {
            // Uses a 1 MiB threshold: 1,572,864 bytes gives "1.5 MB" and 512,000 bytes gives "500
            // KB"; Locale.ROOT keeps the '.' decimal separator.
            val mb = f.length() / 1_048_576.0
            return if (mb >= 1) "%.1f MB".format(Locale.ROOT, mb) else "%.0f KB".format(Locale.ROOT, f.length() / 1024.0)
        }

        /** Dispara a geração. */
        fun iniciar(ctx: Context, p: Pedido) {
            // A service started this way must call startForeground quickly, which is why
            // onStartCommand calls it before launching any work.
            ctx.startForegroundService(p.para(Intent(ctx, BuildService::class.java)))
        }
    }
}
