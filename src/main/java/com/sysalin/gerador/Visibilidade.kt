package com.sysalin.gerador

/**
 * Indica se a tela do app está visível no momento.
 */
object Visibilidade {
    @Volatile
    var naTela: Boolean = false
}
