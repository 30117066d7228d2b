package ua.galvonia.pos

private const val SOH: Byte = 0x01
private const val STX: Byte = 0x02
private const val ETX: Byte = 0x03
private const val EOT: Byte = 0x04
private const val CAS_FRAME_LEN = 15
const val METTLER_FRAME_LEN = 6
const val BTA_FRAME_LEN = 18

private const val NO_REPLY = "ваги не відповіли — перевірте з'єднання"
private const val GARBLED = "незрозуміла відповідь ваг"
private const val UNSTABLE = "вага нестабільна"
private const val OVERLOAD = "перевантаження ваг"

/** Weight request of the mettler, bta and network protocols: ASCII W then CR. */
val SCALE_REQUEST_FRAME = byteArrayOf('W'.code.toByte(), 0x0D)

/**
 * CAS ER / ER-Jr answer to DC1: SOH STX, status (S stable, U unstable), sign (space, '-', or 'F'
 * for overload), six characters of weight with its point, "kg", BCC, ETX, EOT.
 */
fun decodeCasFrame(frame: ByteArray): ScaleReading {
    if (frame.isEmpty()) return ScaleReading(null, NO_REPLY)
    if (frame.size < CAS_FRAME_LEN || frame[0] != SOH || frame[1] != STX ||
        frame[13] != ETX || frame[14] != EOT
    ) return ScaleReading(null, GARBLED)
    val sign = frame[3].toInt().toChar()
    if (sign == 'F') return ScaleReading(null, OVERLOAD)
    when (frame[2].toInt().toChar()) {
        'U' -> return ScaleReading(null, UNSTABLE)
        'S' -> {}
        else -> return ScaleReading(null, GARBLED)
    }
    val weight = String(frame, 4, 6, Charsets.US_ASCII).trim().toDoubleOrNull()
        ?: return ScaleReading(null, GARBLED)
    return ScaleReading(if (sign == '-') -weight else weight, null)
}

/**
 * Mettler Toledo: STX then five digits of weight in grams; STX '?' and a status byte when there is
 * no weight (bit 0: in motion, other bits: the scale's error).
 */
fun decodeMettlerFrame(frame: ByteArray): ScaleReading {
    if (frame.isEmpty()) return ScaleReading(null, NO_REPLY)
    if (frame[0] != STX) return ScaleReading(null, GARBLED)
    if (frame.size >= 3 && frame[1] == '?'.code.toByte()) {
        val status = frame[2].toInt() and 0xFF
        if (status and 1 != 0) return ScaleReading(null, UNSTABLE)
        return ScaleReading(null, "помилка ваг, статус 0x%02X".format(status))
    }
    if (frame.size < METTLER_FRAME_LEN) return ScaleReading(null, GARBLED)
    val digits = String(frame, 1, 5, Charsets.US_ASCII)
    if (!digits.all(Char::isDigit)) return ScaleReading(null, GARBLED)
    return ScaleReading(digits.toInt() / 1000.0, null)
}

/**
 * BTA-LP frame "ST,GS,+001.234kg" CR LF: ST stable, US unstable, OL overload; GS or NT; eight
 * characters of signed weight; the unit "kg" or " g".
 */
fun decodeBtaFrame(frame: ByteArray): ScaleReading {
    if (frame.isEmpty()) return ScaleReading(null, NO_REPLY)
    if (frame.size < BTA_FRAME_LEN) return ScaleReading(null, GARBLED)
    val text = String(frame, 0, BTA_FRAME_LEN, Charsets.US_ASCII)
    if (text[2] != ',' || text[5] != ',' || !text.endsWith("\r\n") ||
        text.substring(3, 5) !in setOf("GS", "NT")
    ) return ScaleReading(null, GARBLED)
    when (text.substring(0, 2)) {
        "OL" -> return ScaleReading(null, OVERLOAD)
        "US" -> return ScaleReading(null, UNSTABLE)
        "ST" -> {}
        else -> return ScaleReading(null, GARBLED)
    }
    val weight = text.substring(6, 14).trim().toDoubleOrNull() ?: return ScaleReading(null, GARBLED)
    return when (text.substring(14, 16)) {
        "kg" -> ScaleReading(weight, null)
        " g" -> ScaleReading(weight / 1000, null)
        else -> ScaleReading(null, GARBLED)
    }
}

/** Network scales answer the same 18-byte frame as BTA-LP. */
fun decodeNetworkFrame(frame: ByteArray): ScaleReading = decodeBtaFrame(frame)
