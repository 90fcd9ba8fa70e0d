/*
 * Opens MainActivity through its whole lifecycle on a 400 by 820 dp screen at xhdpi. It draws the
 * window's decor view into an ARGB bitmap and saves it as target/tela.png. It then prints the text
 * of every TextView on screen. NATIVE graphics mode is what makes the drawing produce real pixels.
 */
package com.sysalin.gerador

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: opens the app in its host, Robolectric, through the real lifecycle,
 * draws the screen to target/tela.png and prints its visible texts. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp-xhdpi")
class Inicio {
    @Test
    fun iniciar() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tela = activity.window.decorView
        // The bitmap takes the decor view's size after layout, which follows the screen size set
        // in the qualifiers.
        val imagem = Bitmap.createBitmap(tela.width, tela.height, Bitmap.Config.ARGB_8888)
        tela.draw(Canvas(imagem))
        File("target/tela.png").outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Prints the image path and its pixel size.
        println("Tela: target/tela.png (${tela.width}x${tela.height})")
        textos(tela)
    }

    private fun textos(v: View) {
        // isShown is false when the view or any ancestor is hidden, so a whole hidden branch is
        // skipped here.
        if (!v.isShown) return
        // Blank texts are not printed. Each text goes on its own indented line, in tree order.
        if (v is TextView && v.text.isNotBlank()) println("  ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) textos(v.getChildAt(i))
    }
}
