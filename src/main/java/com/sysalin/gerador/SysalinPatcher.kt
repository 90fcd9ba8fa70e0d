package com.sysalin.gerador

import com.reandroid.apk.ApkModule
import com.reandroid.archive.ByteInputSource
import com.reandroid.arsc.chunk.TableBlock
import org.json.JSONException
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

/**
 * Motor de personalização do aplicativo: troca o `assets/app.json`, os logotipos,
 * o nome e o pacote do APK base. O nome interno dos recursos é preservado, só o
 * conteúdo muda.
 */
object SysalinPatcher {

    /** O que o usuário pediu mudar. [nomeApp]/[pacote] vazios = manter o original. */
    data class Opcoes(
        val nomeApp: String?,
        val pacote: String?,
        val tokenUrl: String,
        val appToken: String,
        /** Logotipo para os recursos do aplicativo. */
        val arte: Arte?,
        /** Logotipo próprio dos banners da Android TV. */
        val arteTv: Arte? = null,
    )

    /**
     * Fornecedor da arte do logotipo, nas dimensões de cada recurso. [dimensoes]
     * serve para ler o tamanho do `.png` original; [desenhar] recebe o tipo do
     * recurso (ícone, banner da Android TV ou logotipo interno do app).
     */
    interface Arte {
        /** Dimensões do `.png` codificado, ou `null` se não for um PNG válido. */
        fun dimensoes(png: ByteArray): Pair<Int, Int>?
        /** Desenha o logotipo (PNG) no tamanho pedido. */
        @Throws(IOException::class)
        fun desenhar(tipo: Tipo, largura: Int, altura: Int): ByteArray
    }

    /** Os tipos de arquivo do logotipo tratados pelo patcher. */
    enum class Tipo {
        /** Ícones do aplicativo (launcher e round). */
        ICONE,
        /** Banners da Android TV. */
        BANNER,
        /** Logotipos usados pelo próprio app. */
        MARCA,
    }

    /**
     * Um logotipo a trocar: o recurso (`tipo/nome`), o caminho DENTRO do APK (que é
     * exatamente o nome interno do arquivo na tabela de recursos) e que tipo de
     * imagem ele é.
     */
    data class Alvo(val recurso: String, val caminho: String, val tipo: Tipo)

    // ─── Localização dos recursos ─────────────────────────────────────────
    private val LINK = Regex("""https?://\S+""", RegexOption.IGNORE_CASE)
    private val MARCA = Regex("sysalin", RegexOption.IGNORE_CASE)

    fun tipoDoRecurso(tipo: String, nome: String): Tipo? = when {
        tipo != "mipmap" && tipo != "drawable" -> null
        nome == "banner" || nome.startsWith("banner_") || nome == "tv_banner" -> Tipo.BANNER
        nome == "ic_launcher" || nome.startsWith("ic_launcher_") -> Tipo.ICONE
        nome == "app_logo_mark" -> Tipo.ICONE
        nome == "app_logo_wordmark" || nome.startsWith("app_logo_wordmark_") ||
            nome == "sysalin_text" -> Tipo.MARCA
        else -> null
    }

    /**
     * Todos os recursos `.png` de logotipo da tabela do APK base. Pode haver o
     * mesmo nome em várias densidades: cada uma aponta para um arquivo diferente,
     * por isso o caminho do arquivo é a chave.
     */
    fun alvos(tabela: TableBlock): List<Alvo> {
        val achados = LinkedHashMap<String, Alvo>()
        for (pacote in tabela.listPackages()) {
            for (tipoRecurso in listOf("mipmap", "drawable")) {
                val entradas = pacote.getResources(tipoRecurso)
                while (entradas.hasNext()) {
                    val entrada = entradas.next() ?: continue
                    val nome = entrada.getName() ?: continue
                    val tipo = tipoDoRecurso(tipoRecurso, nome) ?: continue
                    for (valor in entrada) {
                        if (valor == null || valor.isNull) continue
                        val caminho = runCatching { valor.getResValue()?.getValueAsString() }
                            .getOrNull() ?: continue
                        if (!caminho.endsWith(".png", ignoreCase = true)) continue
                        achados.putIfAbsent(caminho, Alvo("$tipoRecurso/$nome", caminho, tipo))
                    }
                }
            }
        }
        return achados.values.toList()
    }

    /** O `assets/app.json` atual do APK base, ou `null` se não houver. */
    @Throws(IOException::class)
    fun lerAppJson(apk: File): ByteArray? = ZipFile(apk).use { zip ->
        val entrada = zip.getEntry("assets/app.json") ?: return null
        zip.getInputStream(entrada).use { it.readBytes() }
    }

    /**
     * Gera o APK personalizado a partir do [entrada] (o APK base) em [saida].
     * Devolve o registro do que foi trocado.
     *
     * [aoAndar] informa o andamento (etapa, porcentagem); [registrar] recebe o
     * texto de cada ação.
     */
    @Throws(IOException::class, JSONException::class)
    fun aplicar(
        entrada: File,
        saida: File,
        op: Opcoes,
        aoAndar: (etapa: String, porcento: Int) -> Unit = { _, _ -> },
        registrar: (String) -> Unit = {},
    ): List<String> {
        val relatorio = mutableListOf<String>()
        fun anotar(linha: String) {
            relatorio.add(linha)
            registrar(linha)
        }

        val appJson = lerAppJson(entrada)
            ?: error("O APK base não tem assets/app.json — ele não é o aplicativo Sysalin deste painel.")

        // Bytes originais dos logotipos, pelo caminho dentro do APK.
        val origensBytes = HashMap<String, ByteArray>()

        aoAndar("Abrindo o APK base", 0)
        val apk = ApkModule.loadApkFile(entrada)
        try {
            // O framework padrão do Android não é carregado.
            apk.setLoadDefaultFramework(false)
            val tabela = apk.getTableBlock() ?: error("O APK base não tem resources.arsc.")

            // 1) assets/app.json — regravado com a URL e o token; o `owner` é mantido.
            apk.add(ByteInputSource(
                AppJson.montar(appJson, op.tokenUrl, op.appToken, op.arte != null),
                "assets/app.json",
            ))
            // Com logotipo próprio o app.json passa a usar o logo do app.
            val owner = AppJson.owner(appJson).ifBlank { "vazio" }
            val identidade = if (op.arte != null) "; logo do app no lugar do logo do painel" else ""
            anotar("assets/app.json atualizado (owner mantido: $owner$identidade)")

            // 2) logotipo — por recursos: o nome interno dos arquivos é preservado, o
            //    conteúdo é trocado pela arte do usuário. Os banners da TV usam a arte
            //    própria da TV quando ela existe; os demais recursos, a arte comum.
            val arte = op.arte
            val arteTv = op.arteTv
            if (arte != null || arteTv != null) {
                aoAndar("Trocando os logotipos", 0)
                val alvos = alvos(tabela).filter { a ->
                    (if (a.tipo == Tipo.BANNER && arteTv != null) arteTv else arte) != null
                }
                if (alvos.isEmpty()) anotar("Nenhum logotipo encontrado no APK base.")

                val zip = ZipFile(entrada)
                try {
                    for (a in alvos) {
                        val entradaZip = zip.getEntry(a.caminho) ?: continue
                        origensBytes[a.caminho] = zip.getInputStream(entradaZip).use { it.readBytes() }
                    }
                } finally {
                    zip.close()
                }

                var banners = 0
                var n = 0
                for ((i, a) in alvos.withIndex()) {
                    // A arte é desenhada no tamanho do PNG original.
                    val arteDoTipo = if (a.tipo == Tipo.BANNER && arteTv != null) arteTv else arte
                    if (arteDoTipo == null) continue
                    val origem = origensBytes[a.caminho] ?: continue
                    val (larg, alt) = arteDoTipo.dimensoes(origem) ?: continue
                    apk.add(ByteInputSource(arteDoTipo.desenhar(a.tipo, larg, alt), a.caminho))
                    n++
                    if (a.tipo == Tipo.BANNER && arteTv != null) banners++
                    aoAndar("Trocando os logotipos", (i + 1) * 100 / alvos.size)
                }
                val porRecurso = alvos.groupBy { it.recurso }
                anotar("Logotipo aplicado em $n arquivos (${porRecurso.size} recursos: ícones, banners da TV e logos internas)" +
                    (if (banners > 0) "; banner da Android TV com o logotipo próprio da TV ($banners)" else "") + ".")
            }

            // 3) Nome do aplicativo: app_name em todas as línguas, rótulo do manifest
            //    e troca da marca nos textos do app.
            val nome = op.nomeApp?.trim().orEmpty()
            if (nome.isNotEmpty()) {
                aoAndar("Trocando o nome do aplicativo", 0)
                var traducoes = 0
                for (pacote in tabela.listPackages()) {
                    val entrada = pacote.getResource("string", "app_name") ?: continue
                    for (valor in entrada) {
                        if (valor == null || valor.isNull) continue
                        runCatching { valor.setValueAsString(nome); traducoes++ }
                    }
                }
                // O rótulo do manifest também recebe o nome.
                runCatching { apk.getAndroidManifest().setApplicationLabel(nome) }
                val textos = trocarMarcaNosTextos(tabela, nome)
                anotar("Nome do aplicativo: $nome ($traducoes traduções de app_name, marca trocada em $textos textos)")
            }

            // 4) Nome do pacote (manifest + attrs android:name/targetActivity)
            val pacote = op.pacote?.trim().orEmpty()
            if (pacote.isNotEmpty()) {
                aoAndar("Trocando o nome do pacote", 0)
                val original = apk.getAndroidManifest().getPackageName()
                if (!original.isNullOrBlank() && original != pacote) {
                    // Classes declaradas com nome relativo (".MainActivity") resolviam
                    // contra o pacote ANTES da mudança: primeiro viram nome completo.
                    val expandidas = expandirNomesDeClasse(apk, original)
                    if (expandidas > 0)
                        anotar("Expandidos $expandidas nomes de classe do manifest.")
                    apk.setPackageName(pacote)
                    val trocados = trocarDerivados(apk, original, pacote)
                    if (trocados > 0)
                        anotar("Ajustados $trocados nomes derivados do pacote.")
                    // As classes continuam no pacote original, onde o código está.
                    val restaurados = restaurarNomesDeClasse(apk, pacote, original)
                    if (restaurados > 0)
                        anotar("Mantidos $restaurados nomes de classe no pacote original.")
                    anotar("Nome do pacote: " + original + " → " + pacote)
                }
            }

            aoAndar("Montando o APK", 0)
            saida.parentFile?.mkdirs()
            apk.writeApk(saida)
        } finally {
            apk.close()
        }
        return relatorio
    }

    /** Troca a marca sem encostar nos links. */
    fun trocarForaDeLinks(texto: String, nome: String): String {
        val out = StringBuilder()
        var fim = 0
        for (link in LINK.findAll(texto)) {
            out.append(MARCA.replace(texto.substring(fim, link.range.first), Regex.escapeReplacement(nome)))
            out.append(link.value)
            fim = link.range.last + 1
        }
        out.append(MARCA.replace(texto.substring(fim), Regex.escapeReplacement(nome)))
        return out.toString()
    }

    /** Marca → [nome] em todos os textos das línguas do app. */
    fun trocarMarcaNosTextos(tabela: TableBlock, nome: String): Int {
        var n = 0
        for (pacoteArsc in tabela.listPackages()) {
            val entradas = pacoteArsc.getResources("string")
            while (entradas.hasNext()) {
                val entrada = entradas.next() ?: continue
                val rotulo = entrada.getName() ?: continue
                // O próprio app_name e chaves de URL, chave, id e token não são
                // texto a trocar.
                if (rotulo == "app_name" || Regex("""_(url|key|id|token)$""").containsMatchIn(rotulo)) continue
                for (valor in entrada) {
                    if (valor == null || valor.isNull) continue
                    val resValue = valor.getResValue() ?: continue
                    // Textos sem item no pool ou com estilo (tags) ficam como estão.
                    val item = runCatching { resValue.getDataAsPoolString() }.getOrNull()
                    if (item == null || item.hasStyle()) continue
                    val atual = runCatching { resValue.getValueAsString() }.getOrNull()
                    if (atual == null || !MARCA.containsMatchIn(atual)) continue
                    val novo = trocarForaDeLinks(atual, nome)
                    if (novo != atual && runCatching { valor.setValueAsString(novo) }.isSuccess) n++
                }
            }
        }
        return n
    }

    // Elementos do manifest cujos nomes de classe voltam ao pacote original.
    private val COMPONENTES = setOf(
        "application", "activity", "activity-alias", "service", "receiver", "provider",
    )
    // Formato aceito para o nome do pacote.
    private val PACOTE = Regex("""[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z][A-Za-z0-9_]*)+""")

    /** Palavras reservadas, proibidas como parte do pacote. */
    private val RESERVADAS = setOf(
        "abstract", "class", "default", "", "else", "final", "for", "", "int", "new",
        "package", "public", "return", "static", "switch", "this", "true", "false",
        "null", "void", "while",
    )

    /** Pacote válido: até 120 caracteres, no formato de [PACOTE], e nenhuma parte
     *  reservada. */
    fun pacoteValido(p: String): Boolean =
        p.length <= 120 && PACOTE.matches(p) &&
            p.lowercase().split('.').none { it in RESERVADAS }

    /** Nomes relativos (começando por ponto) ganham o pacote atual na frente. */
    private fun expandirNomesDeClasse(apk: ApkModule, pacoteAtual: String): Int {
        val manifest = apk.getAndroidManifest()
        var n = 0
        val atributos = manifest.manifestElement.recursiveAttributes()
        while (atributos.hasNext()) {
            val attr = atributos.next()
            if (attr.name != "name") continue
            val valor = attr.valueString ?: continue
            if (!valor.startsWith(".")) continue // declarações explícitas não tocamos
            if (runCatching { attr.setValueAsString(pacoteAtual + valor) }.isSuccess) n++
        }
        return n
    }

    /** Nomes de classe dos componentes que passaram a apontar para o pacote novo
     *  voltam para [pacoteDasClasses]. */
    private fun restaurarNomesDeClasse(apk: ApkModule, pacoteNovo: String, pacoteDasClasses: String): Int {
        var n = 0
        val elementos = apk.getAndroidManifest().manifestElement.recursiveElements()
        while (elementos.hasNext()) {
            val e = elementos.next()
            if (!COMPONENTES.contains(e.name)) continue
            for (nome in listOf("name", "targetActivity")) {
                val attr = e.searchAttributeByName(nome) ?: continue
                val valor = attr.valueString ?: continue
                if (!valor.startsWith("$pacoteNovo.")) continue
                if (runCatching {
                        attr.setValueAsString(pacoteDasClasses + valor.substring(pacoteNovo.length))
                    }.isSuccess) n++
            }
        }
        return n
    }

    /** Reescreve todo atributo cujo valor é o pacote original ou deriva dele
     *  (authorities com vários itens também) para o pacote novo. */
    private fun trocarDerivados(apk: ApkModule, original: String, novo: String): Int {
        var n = 0
        val atributos = apk.getAndroidManifest().manifestElement.recursiveAttributes()
        while (atributos.hasNext()) {
            val attr = atributos.next()
            val atual = attr.valueString ?: continue
            when {
                atual == original || atual.startsWith("$original.") ->
                    if (runCatching { attr.setValueAsString(novo + atual.substring(original.length)) }.isSuccess) n++
                attr.name == "authorities" && atual.contains(';') -> {
                    // Cada item da lista é trocado pelo mesmo critério.
                    val trocado = atual.split(';').map { item ->
                        if (item == original || item.startsWith("$original.")) novo + item.substring(original.length)
                        else item
                    }.joinToString(";")
                    if (trocado != atual && runCatching { attr.setValueAsString(trocado) }.isSuccess) n++
                }
            }
        }
        return n
    }
}
