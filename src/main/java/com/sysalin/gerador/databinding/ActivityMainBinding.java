/*
 * Maps the views of the activity_main layout to typed final fields so that callers reach each
 * widget without repeated id lookups. Both inflate methods build the view tree from that layout
 * and pass its root to bind. bind looks up thirty child views by id in a fixed order, casts each
 * to its expected widget type and hands them, with the root, to the private constructor. The root
 * must be a ScrollView. If any required view is missing, bind stops at that view and throws, so a
 * binding is never returned with some fields unset.
 */
package com.sysalin.gerador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sysalin.gerador.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Outermost view of the inflated layout, returned by getRoot; it is the view passed to bind,
     * cast to ScrollView there.
     */
    private final ScrollView rootView;

    /**
     * Private, so instances come only from bind, which passes a non-null, already type-checked
     * reference for every parameter.
     */
    private ActivityMainBinding(ScrollView rootView, ProgressBar barra, MaterialButton botaoBuscar,
            MaterialButton botaoCompartilhar, TextView botaoCopiarLog, TextView botaoExportarChave,
            MaterialButton botaoGerar, TextView botaoImportarChave, MaterialButton botaoInstalar,
            MaterialButton botaoLer, MaterialButton botaoLinkPainel, MaterialButton botaoNovo,
            MaterialButton botaoSalvar, EditText campoToken, LinearLayout cardApp, LinearLayout cardPainel,
            LinearLayout cardProgresso, LinearLayout cardPronto, LinearLayout cardTerminal, TextView detalhePronto,
            TextView porcentagem, ImageView previewLogo, TextView resumoNome, TextView resumoPacote,
            TextView rodapeCredito, ScrollView rolagemTerminal, TextView textoLogo, TextView textoPainel,
            TextView textoProgresso, TextView textoTerminal, TextView tituloPronto) {
        // Each field is final and assigned exactly once here, so a binding keeps pointing at the
        // same view objects for its whole life.
        this.rootView = rootView;
        this.barra = barra;
        this.botaoBuscar = botaoBuscar;
        this.botaoCompartilhar = botaoCompartilhar;
        this.botaoCopiarLog = botaoCopiarLog;
        this.botaoExportarChave = botaoExportarChave;
        this.botaoGerar = botaoGerar;
        this.botaoImportarChave = botaoImportarChave;
        this.botaoInstalar = botaoInstalar;
        this.botaoLer = botaoLer;
        this.botaoLinkPainel = botaoLinkPainel;
        this.botaoNovo = botaoNovo;
        this.botaoSalvar = botaoSalvar;
        this.campoToken = campoToken;
        this.cardApp = cardApp;
        this.cardPainel = cardPainel;
        this.cardProgresso = cardProgresso;
        this.cardPronto = cardPronto;
        this.cardTerminal = cardTerminal;
        this.detalhePronto = detalhePronto;
        this.porcentagem = porcentagem;
        this.previewLogo = previewLogo;
        this.resumoNome = resumoNome;
        this.resumoPacote = resumoPacote;
        this.rodapeCredito = rodapeCredito;
        this.rolagemTerminal = rolagemTerminal;
        this.textoLogo = textoLogo;
        this.textoPainel = textoPainel;
        this.textoProgresso = textoProgresso;
        this.textoTerminal = textoTerminal;
        this.tituloPronto = tituloPronto;
    }

    /**
     * Satisfies ViewBinding, so generic code can reach the layout root without knowing this
     * concrete class.
     */
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Each field's declared type matches the cast used for it in bind, so botaoCopiarLog,
     * botaoExportarChave and botaoImportarChave are plain TextView references, while the other
     * botao fields are MaterialButton references.
     */
    public final ProgressBar barra;
    public final MaterialButton botaoBuscar;
    public final MaterialButton botaoCompartilhar;
    public final TextView botaoCopiarLog;
    public final TextView botaoExportarChave;
    public final MaterialButton botaoGerar;
    public final TextView botaoImportarChave;
    public final MaterialButton botaoInstalar;
    public final MaterialButton botaoLer;
    public final MaterialButton botaoLinkPainel;
    public final MaterialButton botaoNovo;
    public final MaterialButton botaoSalvar;
    public final EditText campoToken;
    public final LinearLayout cardApp;
    public final LinearLayout cardPainel;
    public final LinearLayout cardProgresso;
    public final LinearLayout cardPronto;
    public final LinearLayout cardTerminal;
    public final TextView detalhePronto;
    public final TextView porcentagem;
    public final ImageView previewLogo;
    public final TextView resumoNome;
    public final TextView resumoPacote;
    public final TextView rodapeCredito;
    /**
     * A scrolling view nested inside the layout, separate from the root ScrollView returned by
     * getRoot.
     */
    public final ScrollView rolagemTerminal;
    public final TextView textoLogo;
    public final TextView textoPainel;
    public final TextView textoProgresso;
    public final TextView textoTerminal;
    public final TextView tituloPronto;

    /**
     * Inflates without a parent, so the layout root gets no layout params from a container and is
     * not attached anywhere.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because addView is called on it
     * directly.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attachToRoot false, even when attaching is requested. The parent is
        // still passed so the root's layout params come from it. This way inflate returns the
        // layout root itself, which bind needs, rather than the parent.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // Attaching is done by hand after inflation, so the returned binding still wraps the
        // layout root and not the container.
        if (attachToParent) parent.addView(root);
        // Any missing view makes bind throw here, so no partly built binding ever reaches the
        // caller.
        return bind(root);
    }

    /**
     * Accepts any view, but the view must be the layout's ScrollView root. Any other type fails
     * with a ClassCastException at the constructor call, and only after all thirty lookups have
     * passed.
     */
    public static ActivityMainBinding bind(View view) {
        // Holds the id being looked up, so after a break it still names the view that could not be
        // found.
        int id;

        // On a missing view, break out with its id for the error below
        do {
            // id is set before each lookup rather than after. For example, if botaoLer is absent,
            // id equals R.id.botaoLer (0x7f08005e) when control leaves the loop, and that id is
            // what gets reported.
            id = R.id.barra;
            // The cast assumes the view with this id has the expected class. A view with the right
            // id but another class causes a ClassCastException instead of the missing-view error.
            ProgressBar barra = (ProgressBar) ViewBindings.findChildViewById(view, id);
            // break jumps past the return to the error path. Views that were already found are
            // discarded.
            if (barra == null) break;

            id = R.id.botaoBuscar;
            MaterialButton botaoBuscar = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (botaoBuscar == null) break;

            id = R.id.botaoCompartilhar;
            MaterialButton botaoCompartilhar = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (botaoCompartilhar == null) break;

            id = R.id.botaoCopiarLog;
            TextView botaoCopiarLog = (TextView) ViewBindings.findChildViewById(view, id);
            if (botaoCopiarLog == null) break;

            id = R.id.botaoExportarChave;
            TextView botaoExportarChave = (TextView) ViewBindings.findChildViewById(view, id);
            if (botaoExportarChave == null) break;

            id = R.id.botaoGerar;
            MaterialButton botaoGerar = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (botaoGerar == null) break;

            id = R.id.botaoImportarChave;
            TextView botaoImportarChave = (TextView) ViewBindings.findChildViewById(view, id);
            if (botaoImportarChave == null) break;

            id = R.id.botaoInstalar;
            MaterialButton botaoInstalar = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (botaoInstalar == null) break;

            id = R.id.botaoLer;
            MaterialButton botaoLer = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (botaoLer == null) break;

            id = R.id.botaoLinkPainel;
            MaterialButton botaoLinkPainel = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (botaoLinkPainel == null) break;

            id = R.id.botaoNovo;
            MaterialButton botaoNovo = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (botaoNovo == null) break;

            id = R.id.botaoSalvar;
            MaterialButton botaoSalvar = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (botaoSalvar == null) break;

            id = R.id.campoToken;
            EditText campoToken = (EditText) ViewBindings.findChildViewById(view, id);
            if (campoToken == null) break;

            id = R.id.cardApp;
            LinearLayout cardApp = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (cardApp == null) break;

            id = R.id.cardPainel;
            LinearLayout cardPainel = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (cardPainel == null) break;

            id = R.id.cardProgresso;
            LinearLayout cardProgresso = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (cardProgresso == null) break;

            id = R.id.cardPronto;
            LinearLayout cardPronto = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (cardPronto == null) break;

            id = R.id.cardTerminal;
            LinearLayout cardTerminal = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (cardTerminal == null) break;

            id = R.id.detalhePronto;
            TextView detalhePronto = (TextView) ViewBindings.findChildViewById(view, id);
            if (detalhePronto == null) break;

            id = R.id.porcentagem;
            TextView porcentagem = (TextView) ViewBindings.findChildViewById(view, id);
            if (porcentagem == null) break;

            id = R.id.previewLogo;
            ImageView previewLogo = (ImageView) ViewBindings.findChildViewById(view, id);
            if (previewLogo == null) break;

            id = R.id.resumoNome;
            TextView resumoNome = (TextView) ViewBindings.findChildViewById(view, id);
            if (resumoNome == null) break;

            id = R.id.resumoPacote;
            TextView resumoPacote = (TextView) ViewBindings.findChildViewById(view, id);
            if (resumoPacote == null) break;

            id = R.id.rodapeCredito;
            TextView rodapeCredito = (TextView) ViewBindings.findChildViewById(view, id);
            if (rodapeCredito == null) break;

            id = R.id.rolagemTerminal;
            ScrollView rolagemTerminal = (ScrollView) ViewBindings.findChildViewById(view, id);
            if (rolagemTerminal == null) break;

            id = R.id.textoLogo;
            TextView textoLogo = (TextView) ViewBindings.findChildViewById(view, id);
            if (textoLogo == null) break;

            id = R.id.textoPainel;
            TextView textoPainel = (TextView) ViewBindings.findChildViewById(view, id);
            if (textoPainel == null) break;

            id = R.id.textoProgresso;
            TextView textoProgresso = (TextView) ViewBindings.findChildViewById(view, id);
            if (textoProgresso == null) break;

            id = R.id.textoTerminal;
            TextView textoTerminal = (TextView) ViewBindings.findChildViewById(view, id);
            if (textoTerminal == null) break;

            id = R.id.tituloPronto;
            TextView tituloPronto = (TextView) ViewBindings.findChildViewById(view, id);
            if (tituloPronto == null) break;

            // Reached only when every lookup succeeded. The arguments follow the constructor's
            // parameter order, and swapping two arguments of the same type would compile but bind
            // the wrong view.
            return new ActivityMainBinding((ScrollView) view, barra, botaoBuscar, botaoCompartilhar,
                    botaoCopiarLog, botaoExportarChave, botaoGerar, botaoImportarChave, botaoInstalar,
                    botaoLer, botaoLinkPainel, botaoNovo, botaoSalvar, campoToken, cardApp, cardPainel,
                    cardProgresso, cardPronto, cardTerminal, detalhePronto, porcentagem, previewLogo,
                    resumoNome, resumoPacote, rodapeCredito, rolagemTerminal, textoLogo, textoPainel,
                    textoProgresso, textoTerminal, tituloPronto);
        } while (false);
        // Turns the numeric id into its readable resource name, so the error names the missing
        // view rather than a bare integer.
        String resName = view.getResources().getResourceName(id);
        // The message carries the full resource name, for example "com.sysalin.gerador:id/barra".
        // Lookups run in this fixed order, so only the first missing id is reported even if
        // several are absent.
        throw new NullPointerException("Missing required view with ID: ".concat(resName));
    }
}
