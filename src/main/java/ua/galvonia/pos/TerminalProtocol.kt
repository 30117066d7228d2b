package ua.galvonia.pos

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale

/** Each frame of the terminal protocol is one JSON object in UTF-8 followed by this byte. */
private const val FRAME_END = 0x00

/** Amount as the terminal takes it: two decimals with a dot, whatever the device's locale. */
fun formatAmount(amount: Double): String = String.format(Locale.ROOT, "%.2f", amount)

/** Request envelope of the terminal protocol. */
fun buildEnvelope(method: String, params: JSONObject): JSONObject =
    JSONObject().put("method", method).put("step", 0).put("params", params)

/**
 * Writes [frame] and flushes. The [first] frame of a connection is preceded by a lone 0x00, so that
 * a terminal left holding half a frame from an earlier broken exchange drops it.
 */
fun sendFrame(out: OutputStream, frame: JSONObject, first: Boolean = false) {
    if (first) out.write(FRAME_END)
    out.write(frame.toString().toByteArray(Charsets.UTF_8))
    out.write(FRAME_END)
    out.flush()
}

/** Reads up to the next 0x00 or the end of the stream; blank when nothing came. */
fun readFrame(input: InputStream): String {
    val frame = ByteArrayOutputStream()
    while (true) {
        val b = input.read()
        if (b == -1 || b == FRAME_END) break
        frame.write(b)
    }
    return frame.toString(Charsets.UTF_8.name())
}

/** The terminal's final answer as a [TerminalResult]; absent fields stay at their defaults. */
fun parseTerminalResponse(obj: JSONObject): TerminalResult {
    if (obj.optBoolean("error", false)) {
        val description = obj.optString("errorDescription")
        return TerminalResult(success = false, error = description.ifBlank { "Термінал повернув помилку" })
    }
    val params = obj.optJSONObject("params") ?: JSONObject()
    return TerminalResult(
        success = true,
        amount = params.optString("amount").toDoubleOrNull() ?: 0.0,
        cardMask = params.optString("pan"),
        paymentSystem = params.optString("paymentSystem"),
        bankName = params.optString("bankAcquirer"),
        authCode = params.optString("approvalCode"),
        rrn = params.optString("rrn"),
        terminalId = params.optString("terminalId"),
        merchantId = params.optString("merchant"),
        receiptText = params.optString("receipt"),
    )
}
