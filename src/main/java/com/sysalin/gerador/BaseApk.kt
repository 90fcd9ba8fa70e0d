package com.sysalin.gerador

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * O Sysalin oficial embutido como asset ("base.apk"). Se o asset não estiver presente,
 * as consultas abaixo devolvem falso/nulo.
 */
object BaseApk {

    private const val ASSET = "base.apk"

    /** Este build traz um Sysalin oficial embutido? */
    fun embutido(ctx: Context): Boolean =
        runCatching { ctx.assets.openFd(ASSET).use { true } }.getOrDefault(false)

    /**
     * Copia o APK embutido para [destino], informando o progresso (0..100).
     */
    fun extrair(ctx: Context, destino: File, aoAndar: (Int) -> Unit) {
        // openFd fails on a missing or compressed asset. Total then stays -1, so the size skip and
        // progress reports are both bypassed.
        val total = runCatching { ctx.assets.openFd(ASSET).use { it.length } }.getOrDefault(-1L)
        // pula se o destino já tem o mesmo tamanho do asset.
        if (total > 0 && destino.length() == total) {
            aoAndar(100)
            return
        }
        ctx.assets.open(ASSET).use { entrada ->
            BufferedOutputStream(FileOutputStream(destino)).use { saida ->
                val buf = ByteArray(256 * 1024)
                var feito = 0L
                var ultimo = -1
                while (true) {
                    val n = entrada.read(buf)
                    if (n < 0) break
                    saida.write(buf, 0, n)
                    feito += n
                    if (total > 0) {
                        // Example: 250,000 of 1,000,000 bytes gives 25. Calls fire only when the
                        // percentage changes, so there are at most 101.
                        val pct = (feito * 100 / total).toInt()
                        if (pct != ultimo) { aoAndar(pct); ultimo = pct }
                    }
                }
            }
        }
    }

    /** Versão (nome + código) de um APK via PackageManager; nulo se ilegível/corrompido. */
    fun versao(ctx: Context, apk: File): Pair<String, Long>? =
        runCatching {
            // The String/int overload of getPackageArchiveInfo is deprecated in newer APIs but
            // still works.
            @Suppress("DEPRECATION")
            val info = ctx.packageManager.getPackageArchiveInfo(apk.absolutePath, 0) ?: return null
            (info.versionName ?: "?") to info.longVersionCode
        }.getOrNull()

    /** Descrição do APK embutido com o tamanho em MB; nulo se o asset não existir. */
    fun descricao(ctx: Context): String? = runCatching {
        // Integer division truncates, so 15.9 MB shows as 15.
        ctx.assets.openFd(ASSET).use { "Sysalin embutido · ${it.length / (1024 * 1024)} MB" }
    }.getOrNull()
}
