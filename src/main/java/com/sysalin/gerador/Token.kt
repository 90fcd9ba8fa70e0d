package com.sysalin.gerador

import java.util.Base64

/**
 * "Código de pedido" — um texto, copiável e colável à vontade, que contém o painel e o código já
 * juntos. A pessoa cola isso aqui; dali em diante o app já sabe abrir a tela certa, sem a pessoa
 * precisar saber o que é endereço, código ou barra.
 *
 * IMPORTANTE: isto NÃO é segurança. Não é criptografia de verdade — é um disfarce leve pra texto
 * não ser lido a olho nu nem copiado pela metade por descuido. Quem quiser, abre. O formato é o que
 * conta: qualquer lugar que monte o mesmo texto gera um token válido.
 */
object Token {

    // prefixo fixo pra o app reconhecer um código de pedido na hora de receber.
    private const val PREFIXO = "NVG1"

    // chave de embaralhamento XOR — troca o resultado do texto simples sem virar criptografia real.
    private val CHAVE: ByteArray = "SYSALIN-GERADOR-v1".toByteArray(Charsets.UTF_8)

    // alfabeto das 2 letras de verificação depois do corpo. barra um chute de código sem precisar ir até a internet.
    private const val ALFABETO = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    // formato aceito para o código do pedido.
    private val CODIGO = Regex("[A-Z0-9]{8}")

    data class Dados(val painelUrl: String, val codigo: String)

    /**
     * O que foi recebido — o app se adapta ao que recebeu.
     *
     *  - [Pedido]: veio um código de pedido inteiro (texto copiado). Já tem painel e código.
     *  - [SoCodigo]: a pessoa digitou ou colou só o código.
     *  - [Invalido]: lixo — não é nada disso.
     *  - [LinkDeDownload]: colaram um link que termina em .apk no lugar do token. Não dá pra
     *     extrair nada dele.
     *  - [LinkSemCodigo]: colaram um link mas não dá pra ler o código dele.
     */
    sealed interface Leitura {
        data class Pedido(val dados: Dados) : Leitura
        data class SoCodigo(val codigo: String) : Leitura
        data object Invalido : Leitura
        data object LinkDeDownload : Leitura
        data object LinkSemCodigo : Leitura
    }

    /** Monta o token a partir do painel e do código do pedido. */
    fun criar(painelUrl: String, codigo: String): String {
        val corpo = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(embaralhar("${painelUrl.trimEnd('/')}|${codigo.uppercase()}".toByteArray(Charsets.UTF_8)))
        return PREFIXO + corpo + verificacao(corpo)
    }

    /** Abre o token. Devolve null se não for um código do gerador válido. */
    fun abrir(texto: String): Dados? {
        val limpo = texto.trim().replace(" ", "").replace("\n", "")
        if (!limpo.startsWith(PREFIXO) || limpo.length < PREFIXO.length + 10) return null
        val semPrefixo = limpo.removePrefix(PREFIXO)
        val corpo = semPrefixo.dropLast(2)
        if (!verificacao(corpo).equals(semPrefixo.takeLast(2), ignoreCase = true)) return null
        val dados = runCatching { String(embaralhar(Base64.getUrlDecoder().decode(corpo)), Charsets.UTF_8) }
            .getOrNull() ?: return null
        val pedacos = dados.split('|')
        if (pedacos.size != 2) return null
        val painel = pedacos[0].trim()
        val codigo = pedacos[1].trim().uppercase()
        if (!(painel.startsWith("http://") || painel.startsWith("https://"))) return null
        if (!CODIGO.matches(codigo)) return null
        return Dados(painel, codigo)
    }

    /** Lê o texto recebido: token, só código, lixo, link de download, ou link do pedido. */
    fun interpretar(texto: String): Leitura {
        // tira espaço, quebra de linha e os caracteres invisíveis (\u200B / BOM) que às vezes vêm
        // colados junto com o texto copiado.
        val limpo = texto.trim().filterNot { it.isWhitespace() || it == '\u200B' || it == '\uFEFF' }
        abrir(limpo)?.let { return Leitura.Pedido(it) }
        if (ehCodigo(limpo)) return Leitura.SoCodigo(limpo.uppercase())
        // não é token nem código puro — mas pode ser um LINK:
        if (limpo.startsWith("http://", ignoreCase = true) || limpo.startsWith("https://", ignoreCase = true)) {
            deLink(limpo)?.let { return Leitura.Pedido(it) }
            // tira a query/âncora e olha a extensão: .apk = link de download do instalador.
            val semParametros = limpo.substringBefore('?').substringBefore('#')
            if (semParametros.endsWith(".apk", ignoreCase = true)) return Leitura.LinkDeDownload
            return Leitura.LinkSemCodigo
        }
        return Leitura.Invalido
    }

    /**
     * Extrai o painel e o código de um **link de pedido** (o endereço que alguém pode colar aqui em
     * vez do código curto), tipo:
     *
     *   <painel>/api/gerador.php?...
     *   <painel>/aplicativo.php?...
     *   <painel>/controllers/aplicativo.php?...
     *
     * O "painel" é tudo antes da pasta do aplicativo. Se não reconhecermos o trecho do código, devolve
     * null — melhor dizer "link sem código" do que entregar um endereço quebrado pra tela do app.
     */
    fun deLink(url: String): Dados? {
        val semFragmento = url.substringBefore('#')
        val base = semFragmento.substringBefore('?')
        val query = semFragmento.substringAfter('?', "")
        val codigo = query.split('&').asSequence()
            .map { it.split('=', limit = 2) }
            .firstOrNull { it.size == 2 && it[0] == "c" }
            ?.get(1)
            ?.trim()
            ?.uppercase() ?: return null
        if (!CODIGO.matches(codigo)) return null

        // sufixos conhecidos do endereço do pedido, procurados no link sem a query.
        val sufixos = listOf("/api/gerador.php", "/controllers/aplicativo.php", "/aplicativo.php")
        val sufixo = sufixos.firstOrNull { base.endsWith(it, ignoreCase = true) } ?: return null
        val painel = base.dropLast(sufixo.length)
        // só aceita um painel com endereço http(s)://.
        if (!(painel.startsWith("http://", ignoreCase = true) || painel.startsWith("https://", ignoreCase = true))) return null
        return Dados(painel.trimEnd('/'), codigo)
    }

    /** True se o texto já é um código do gerador (código puro, sem painel). */
    fun ehCodigo(texto: String): Boolean = CODIGO.matches(texto.trim().uppercase())

    private fun embaralhar(dados: ByteArray): ByteArray =
        ByteArray(dados.size) { i -> (dados[i].toInt() xor CHAVE[i % CHAVE.size].toInt()).toByte() }

    private fun verificacao(corpo: String): String {
        var h = 0
        for (c in corpo) h = (h * 31 + c.code) and 0xFFFF
        return "" + ALFABETO[h % ALFABETO.length] + ALFABETO[(h / ALFABETO.length) % ALFABETO.length]
    }
}
