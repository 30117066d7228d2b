// Stand-in for the ESC/POS printer library that no registry here serves, written from
// PrinterPlugin's calls.
package com.dantsu.escposprinter.textparser

import android.graphics.Bitmap
import com.dantsu.escposprinter.EscPosPrinter
import com.github.anastaciocintra.escpos.image.BitonalThreshold
import com.github.anastaciocintra.escpos.image.CoffeeImage
import com.github.anastaciocintra.escpos.image.EscPosImage
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper

/** Size of the ESC a n that escpos-coffee puts before a raster image; the line's tag aligns it. */
private const val JUSTIFICATION_COMMAND_SIZE = 3

/** A [width] x [height] window at ([left], [top]) of ARGB [pixels] rows [stride] wide. */
private class PixelImage(
    private val pixels: IntArray,
    private val stride: Int,
    private val left: Int,
    private val top: Int,
    private val width: Int,
    private val height: Int
) : CoffeeImage {
    override fun getWidth(): Int = width
    override fun getHeight(): Int = height
    override fun getSubimage(x: Int, y: Int, w: Int, h: Int): CoffeeImage =
        PixelImage(pixels, stride, left + x, top + y, w, h)
    override fun getRGB(x: Int, y: Int): Int = pixels[(top + y) * stride + left + x]
}

/** Turns images into the hexadecimal payload of the `<img>` markup tag, and back. */
object PrinterTextParserImg {
    /**
     * The raster image command (GS v 0) printing [bitmap], dark pixels black, as hexadecimal.
     * Columns beyond the printer's width are cut off.
     */
    @JvmStatic
    fun bitmapToHexadecimalString(printer: EscPosPrinter, bitmap: Bitmap): String {
        val width = minOf(bitmap.width, printer.printerWidthPx)
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val image = EscPosImage(PixelImage(pixels, width, 0, 0, width, height), BitonalThreshold())
        val bytes = RasterBitImageWrapper().getBytes(image)
        val hex = StringBuilder((bytes.size - JUSTIFICATION_COMMAND_SIZE) * 2)
        for (i in JUSTIFICATION_COMMAND_SIZE until bytes.size) {
            hex.append("%02X".format(bytes[i].toInt() and 0xFF))
        }
        return hex.toString()
    }

    /** The bytes that [hex] (two digits per byte) spells. */
    @JvmStatic
    fun hexadecimalStringToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
