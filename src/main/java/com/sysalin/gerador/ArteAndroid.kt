/*
 * Renders icons, banners and brand marks as PNG bytes from one logo bitmap for the patcher's Arte
 * interface. The constructor crops the logo to its visible alpha bounds once. desenhar then scales
 * that crop to fit a box that is a fraction of the target canvas, centres it over the background
 * colour and encodes it. dimensoes reads a PNG's size without decoding its pixels, and decodificar
 * loads source art with downsampling.
 */
package com.sysalin.gerador

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import java.io.ByteArrayOutputStream

/** Desenha a logo sobre cor de fundo ou transparente, via Bitmap/Canvas. */
class ArteAndroid(
    logo: Bitmap,
    private val fundoIcone: Int,
    private val fundoBanner: Int,
    // Fração do banner ocupada pela logo (largura / altura).
    private val bannerOcupL: Float = 0.84f,
    private val bannerOcupA: Float = 0.70f,
) : SysalinPatcher.Arte {

    /**
     * Cropped once so that every drawn size fits the visible shape rather than transparent
     * margins.
     */
    private val logo = recortarTransparencia(logo)
    /**
     * The filter flag smooths the logo when it is scaled up or down.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    override fun dimensoes(png: ByteArray): Pair<Int, Int>? {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(png, 0, png.size, o)
        // A bounds-only decode leaves the sizes at -1 for bytes that are not an image, which gives
        // null.
        return if (o.outWidth > 0 && o.outHeight > 0) o.outWidth to o.outHeight else null
    }

    override fun desenhar(tipo: SysalinPatcher.Tipo, largura: Int, altura: Int): ByteArray {
        val bmp = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        // cor de fundo e ocupação-alvo (fração do canvas na coordenada limitante)
        val (fundo, ocL, ocA) = when (tipo) {
            // An icon with a background leaves a margin at 82%; a transparent icon fills the whole
            // canvas.
            SysalinPatcher.Tipo.ICONE -> if (fundoIcone != Color.TRANSPARENT)
                Triple(fundoIcone, 0.82f, 0.82f) else Triple(Color.TRANSPARENT, 1f, 1f)
            SysalinPatcher.Tipo.BANNER -> Triple(fundoBanner, bannerOcupL, bannerOcupA)
            SysalinPatcher.Tipo.MARCA -> Triple(Color.TRANSPARENT, 1f, 1f)
        }
        if (fundo != Color.TRANSPARENT) cv.drawColor(fundo)

        // encaixa o bbox do logo centralizado, limitado em largura E altura
        val caixaL = largura * ocL
        val caixaA = altura * ocA
        // The smaller ratio keeps the logo inside both limits. Example: a 1280×720 banner gives a
        // 1075.2×504 box, and a 400×200 logo gives min(2.688, 2.52) = 2.52, which draws it at
        // 1008×504 from left 136, top 108.
        val escala = minOf(caixaL / logo.width, caixaA / logo.height)
        val w = logo.width * escala
        val h = logo.height * escala
        val left = (largura - w) / 2f
        val top = (altura - h) / 2f
        // A null source rectangle means the whole cropped logo is drawn.
        cv.drawBitmap(logo, null, RectF(left, top, left + w, top + h), paint)

        return ByteArrayOutputStream().use { out ->
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            // The bitmap is local and already compressed, so its pixel memory is freed here.
            bmp.recycle()
            out.toByteArray()
        }
    }

    companion object {
        /** Decodifica arte (PNG/JPEG), com downsample pra não estourar heap com RGBA gigante. */
        fun decodificar(bytes: ByteArray): Bitmap? {
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
            // Returns null when the bytes cannot be decoded; the final decode may also return
            // null.
            if (o.outWidth <= 0 || o.outHeight <= 0) return null
            var sample = 1
            // Doubles the sample while the longest side halved once more stays at least 1024. For
            // example, 5000 px gives sample 4, about 1250 px.
            while (maxOf(o.outWidth, o.outHeight) / (sample * 2) >= 1024) sample *= 2
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        }

        /** Recorta o bounding box do alfa, ignorando pixels quase transparentes (alfa ≤ 8). */
        private fun recortarTransparencia(b: Bitmap): Bitmap {
            // A bitmap without alpha cannot have transparent margins.
            if (!b.hasAlpha()) return b
            val w = b.width
            val h = b.height
            val px = IntArray(w * h)
            b.getPixels(px, 0, w, 0, 0, w, h)
            var minX = w
            var minY = h
            var maxX = -1
            var maxY = -1
            for (y in 0 until h) for (x in 0 until w) {
                // Shifting the ARGB pixel right by 24 bits isolates the alpha.
                if ((px[y * w + x] ushr 24) > 8) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
            }
            // A fully invisible bitmap, or one whose visible box is already the whole bitmap, is
            // returned without copying.
            if (maxX < 0 || (minX == 0 && minY == 0 && maxX == w - 1 && maxY == h - 1)) return b
            // The bounds are inclusive, hence the +1 on width and height.
            return Bitmap.createBitmap(b, minX, minY, maxX - minX + 1, maxY - minY + 1)
        }
    }
}
