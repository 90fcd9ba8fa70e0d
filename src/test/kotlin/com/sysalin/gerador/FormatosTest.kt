/*
 * Checks that the token made by Token.criar is read back by Token.abrir and Token.interpretar. It
 * also checks how each other kind of input is classified. Finally it checks that AppJson.montar
 * rewrites app.json, and that AppJson.painelDe reads back what tokenUrlV4 writes.
 */
package com.sysalin.gerador

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The order token and token_url formats, each read by its own counterpart. */
class FormatosTest {
    private val painel = "https://painel.example/revenda"

    @Test
    fun interpretarReconheceCadaFormaDeCodigo() {
        // When read back, the trailing slash is dropped from the panel and the code is
        // upper-cased.
        val token = Token.criar("$painel/", "ab12cd34")
        assertEquals(Token.Dados(painel, "AB12CD34"), Token.abrir(token))
        // Whitespace around the token, a zero-width space (U+200B) and a newline are all stripped
        // before reading.
        assertEquals(Token.Leitura.Pedido(Token.Dados(painel, "AB12CD34")), Token.interpretar(" $token\u200B\n"))
        assertEquals(Token.Leitura.SoCodigo("AB12CD34"), Token.interpretar("ab12cd34"))
        assertEquals(
            Token.Leitura.Pedido(Token.Dados(painel, "AB12CD34")),
            Token.interpretar("$painel/controllers/aplicativo.php?x=1&c=ab12cd34#topo"),
        )
        assertEquals(Token.Leitura.LinkDeDownload, Token.interpretar("$painel/gerador.apk?v=2"))
        // A c value such as "curto" does not count as a code, so the link is classed as having
        // none.
        assertEquals(Token.Leitura.LinkSemCodigo, Token.interpretar("$painel/api/gerador.php?c=curto"))
        assertEquals(Token.Leitura.Invalido, Token.interpretar("codigo errado"))

        // Each of the last two characters becomes 'A', or 'B' where it already was 'A'. Changing
        // only the token's end makes it invalid.
        val trocada = token.dropLast(2) + token.takeLast(2).map { if (it == 'A') 'B' else 'A' }.joinToString("")
        assertEquals(Token.Leitura.Invalido, Token.interpretar(trocada))
    }

    @Test
    fun montarTrocaOTokenEMantemOResto() {
        val original = """{"token_url":"v4.velho","app_token":"velho","owner":"Dono","tema":"escuro","logo_local":true}"""
        // Both the token_url and the app_token are trimmed. owner and tema are kept, and
        // logo_local is dropped when the fourth argument is left out.
        val json = JSONObject(String(AppJson.montar(original.toByteArray(), " $painel/api ", " novo ")))
        assertEquals("$painel/api", json.getString("token_url"))
        assertEquals("novo", json.getString("app_token"))
        assertEquals("Dono", json.getString("owner"))
        assertEquals("escuro", json.getString("tema"))
        assertFalse(json.has("logo_local"))
        // With no original JSON, montar builds the object from nothing, and true for the fourth
        // argument writes logo_local as true.
        assertEquals(true, JSONObject(String(AppJson.montar(null, "t", "a", true))).get("logo_local"))
    }

    @Test
    fun painelDeLeV4EEnderecoSimples() {
        // Round trip: the v4 form decodes to the same panel, and a plain address is trimmed. A
        // malformed v4 value or an ftp address gives null.
        assertEquals(painel, AppJson.painelDe(AppJson.tokenUrlV4(painel)))
        assertEquals(painel, AppJson.painelDe(" $painel "))
        assertNull(AppJson.painelDe("v4.%%"))
        assertNull(AppJson.painelDe("ftp://painel.example"))
    }
}
