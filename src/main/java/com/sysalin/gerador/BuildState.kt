package com.sysalin.gerador

/** Instantâneo do progresso do build. */
data class BuildState(
    val status: BuildStatus = BuildStatus.PARADO,
    val etapa: String = "",
    val pct: Int = 0,
    val linhas: List<String> = emptyList(),
    val apkPath: String? = null,
    val tituloPronto: String = "",
    val detalhePronto: String = "",
    val linkPainel: String? = null,
    val erro: String? = null,
)
