// Stand-in for the ESC/POS printer library that no registry here serves, written from
// PrinterPlugin's calls.
package com.dantsu.escposprinter

import com.dantsu.escposprinter.connection.DeviceConnection
import com.dantsu.escposprinter.textparser.PrinterTextParserImg
import com.github.anastaciocintra.escpos.EscPos
import com.github.anastaciocintra.escpos.EscPosConst
import com.github.anastaciocintra.escpos.EscPosConst.Justification
import com.github.anastaciocintra.escpos.Style
import com.github.anastaciocintra.escpos.barcode.BarCode
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/** Millimetres per inch, to turn sizes in mm into printer dots. */
private const val MM_PER_INCH = 25.4f

/** Largest paper feed one ESC J takes, in dots. */
private const val MAX_FEED_DOTS = 255

/** Width of a barcode's narrowest bar, in dots. */
private const val BARCODE_MODULE_DOTS = 2

/** `[L]`, `[C]` or `[R]` at a line's start: the line's alignment. */
private val ALIGN_TAG = Regex("""^\[([LCR])]""")

/** `<barcode attributes>data</barcode>`. */
private val BARCODE_TAG = Regex("""<barcode([^>]*)>(.*?)</barcode>""")

/** `<img>hex</img>`, the payload made by [PrinterTextParserImg.bitmapToHexadecimalString]. */
private val IMG_TAG = Regex("""<img>([0-9A-Fa-f]*)</img>""")

/** `name='value'` (or double-quoted) inside a tag. */
private val ATTRIBUTE = Regex("""(\w+)=['"]([^'"]*)['"]""")

/**
 * CODE128 data for escpos-coffee: digit pairs in code set C (one byte per pair), anything else
 * (and an odd last digit) in code set B, where a literal `{` is doubled.
 */
private fun code128Data(data: String): String {
    if (data.length < 2 || data.any { it !in '0'..'9' }) return "{B" + data.replace("{", "{{")
    val pairs = data.length / 2 * 2
    val out = StringBuilder("{C")
    for (i in 0 until pairs step 2) out.append(data.substring(i, i + 2).toInt().toChar())
    if (pairs < data.length) out.append("{B").append(data.last())
    return out.toString()
}

/**
 * A printer [dpi] dots per inch with paper [widthMm] wide, on [connection], which is opened (and
 * the printer initialised, [charset]'s code page selected) when this is made. Prints markup:
 * lines split by "\n", each optionally starting with `[L]`/`[C]`/`[R]`, holding text, a
 * `<barcode>` or an `<img>`.
 */
class EscPosPrinter(
    private val connection: DeviceConnection,
    val dpi: Int,
    val widthMm: Float,
    val charsPerLine: Int,
    val charset: EscPosCharsetEncoding
) {
    /** Printable width in dots. */
    val printerWidthPx: Int = (widthMm * dpi / MM_PER_INCH).roundToInt()

    private val buffer = ByteArrayOutputStream()
    private val escPos = EscPos(buffer).setCharsetName(charset.name)

    init {
        connection.connect()
        try {
            send { escPos.initializePrinter().setPrinterCharacterTable(charset.escPosCodePage) }
        } catch (e: Exception) {
            connection.disconnect()
            throw e
        }
    }

    /** Prints the markup [text], then feeds [feedMm] of paper. */
    fun printFormattedText(text: String, feedMm: Float): EscPosPrinter = apply {
        send { writeText(text, feedMm) }
    }

    /** Prints the markup [text], feeds [feedMm] of paper and cuts it. */
    fun printFormattedTextAndCut(text: String, feedMm: Float): EscPosPrinter = apply {
        send {
            writeText(text, feedMm)
            escPos.cut(EscPos.CutMode.PART)
        }
    }

    /** Closes the connection. */
    fun disconnectPrinter() = connection.disconnect()

    private fun mmToDots(mm: Float): Int = (mm * dpi / MM_PER_INCH).roundToInt()

    /** Collects what [block] makes escpos-coffee write and sends it to the printer in one go. */
    private inline fun send(block: () -> Unit) {
        buffer.reset()
        block()
        if (buffer.size() > 0) connection.write(buffer.toByteArray())
    }

    private fun writeText(text: String, feedMm: Float) {
        if (text.isNotEmpty()) text.removeSuffix("\n").split("\n").forEach(::writeLine)
        var dots = mmToDots(feedMm)
        while (dots > 0) {
            val step = minOf(dots, MAX_FEED_DOTS)
            escPos.write(EscPosConst.ESC).write('J'.code).write(step)
            dots -= step
        }
    }

    private fun writeLine(line: String) {
        val align = ALIGN_TAG.find(line)
        val justification = when (align?.groupValues?.get(1)) {
            "C" -> Justification.Center
            "R" -> Justification.Right
            else -> Justification.Left_Default
        }
        val content = line.substring(align?.value?.length ?: 0)
        val style = Style().setJustification(justification)
        val barcode = BARCODE_TAG.find(content)
        val img = IMG_TAG.find(content)
        when {
            barcode != null -> writeBarcode(barcode, justification)
            img != null -> {
                val config = style.configBytes
                val raster = PrinterTextParserImg.hexadecimalStringToBytes(img.groupValues[1])
                escPos.write(config, 0, config.size).write(raster, 0, raster.size)
            }
            else -> escPos.write(style, content)
        }
        escPos.write(EscPosConst.LF)
    }

    private fun writeBarcode(tag: MatchResult, justification: Justification) {
        val attributes = ATTRIBUTE.findAll(tag.groupValues[1])
            .associate { it.groupValues[1] to it.groupValues[2] }
        require(attributes["type"] == "128") { "Unsupported barcode type: ${attributes["type"]}" }
        val hri = if (attributes["text"] == "none") BarCode.BarCodeHRIPosition.NotPrinted_Default
            else BarCode.BarCodeHRIPosition.BelowBarCode
        val barCode = BarCode()
            .setSystem(BarCode.BarCodeSystem.CODE128)
            .setBarCodeSize(BARCODE_MODULE_DOTS, mmToDots(attributes.getValue("height").toFloat()).coerceIn(1, 255))
            .setHRIPosition(hri)
            .setJustification(justification)
        escPos.write(barCode, code128Data(tag.groupValues[2]))
    }
}
