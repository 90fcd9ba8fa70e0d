package com.sysalin.gerador

/**
 * PARADO is the initial state, and limpar returns to it.
 */
enum class BuildStatus { PARADO, RODANDO, PRONTO, ERRO }
