package com.sysalin.gerador;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_gerador_frente = 0x7f070092;
        public static int ic_gerador_fundo = 0x7f070093;
        public static int fundo_terminal = 0x7f070088;
        public static int fundo_campo = 0x7f070086;
        public static int ponto_verde = 0x7f0700e6;
        public static int fundo_card = 0x7f070087;
    }

    public static final class id {
        private id() {
        }

        public static int rodapeCredito = 0x7f080161;
        public static int resumoPacote = 0x7f08015b;
        public static int resumoNome = 0x7f08015a;
        public static int tituloPronto = 0x7f0801c2;
        public static int textoTerminal = 0x7f0801bd;
        public static int textoProgresso = 0x7f0801bc;
        public static int textoPainel = 0x7f0801bb;
        public static int textoLogo = 0x7f0801ba;
        public static int rolagemTerminal = 0x7f080162;
        public static int porcentagem = 0x7f08014f;
        public static int detalhePronto = 0x7f080094;
        public static int cardTerminal = 0x7f08006b;
        public static int cardPronto = 0x7f08006a;
        public static int cardProgresso = 0x7f080069;
        public static int cardPainel = 0x7f080068;
        public static int cardApp = 0x7f080067;
        public static int campoToken = 0x7f080065;
        public static int botaoSalvar = 0x7f080061;
        public static int botaoNovo = 0x7f080060;
        public static int botaoLinkPainel = 0x7f08005f;
        public static int botaoLer = 0x7f08005e;
        public static int botaoInstalar = 0x7f08005d;
        public static int botaoImportarChave = 0x7f08005c;
        public static int botaoGerar = 0x7f08005b;
        public static int botaoExportarChave = 0x7f08005a;
        public static int botaoCopiarLog = 0x7f080059;
        public static int botaoCompartilhar = 0x7f080058;
        public static int botaoBuscar = 0x7f080057;
        public static int barra = 0x7f080051;
        public static int previewLogo = 0x7f080153;
    }

    public static final class color {
        private color() {
        }

        public static int g_error = 0x7f05005f;
        public static int g_muted = 0x7f050060;
        public static int g_on_primary = 0x7f050061;
        public static int g_primary = 0x7f050062;
        public static int g_surface = 0x7f050063;
        public static int g_terminal = 0x7f050064;
        public static int g_text = 0x7f050065;
        public static int g_background = 0x7f05005d;
        public static int g_border = 0x7f05005e;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f10001c;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Gerador = 0x7f11022c;
        public static int Gerador_BotaoPrimario = 0x7f110123;
        public static int Gerador_Titulo = 0x7f110126;
        public static int Gerador_Rotulo = 0x7f110125;
        public static int Gerador = 0x7f110122;
        public static int Gerador_Campo = 0x7f110124;
    }

    public static final class xml {
        private xml() {
        }

        public static int arquivos = 0x7f130000;
    }
}
