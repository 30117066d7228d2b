/*
 * Exposes three JavaScript-callable methods that print a simple receipt, fiscal segments or free
 * text on an ESC/POS thermal printer over USB, Bluetooth or TCP. Each entry method checks its
 * input, derives paper width, tail feed and cut options, and hands a printing lambda to
 * printWithConnection. printWithConnection either asks for Bluetooth permission, resuming in a
 * matching callback that re-reads the call, or passes straight on to runConnected. runConnected
 * wraps the lambda with the final feed or cut and queues it on one background thread, where a
 * connection-specific helper opens the printer, runs it, reports the result and disconnects.
 * Missing input rejects the call; any failure after that resolves it with success false and an
 * error message.
 */
package ua.galvonia.pos

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbManager
import android.util.Base64

import androidx.core.content.ContextCompat

import com.dantsu.escposprinter.EscPosCharsetEncoding
import com.dantsu.escposprinter.EscPosPrinter
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections
import com.dantsu.escposprinter.connection.tcp.TcpConnection
import com.dantsu.escposprinter.connection.usb.UsbConnection
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections
import com.dantsu.escposprinter.textparser.PrinterTextParserImg
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import java.util.concurrent.Executors

import org.json.JSONObject

/** Charset of Ukrainian receipts: code page WPC1251, which holds І, Ї, Є and Ґ. */
private val CYRILLIC_CHARSET = EscPosCharsetEncoding("windows-1251", 46)

/**
 * Printable width in mm and characters per line for the paper width: 80 mm paper prints 72 mm and
 * 48 characters; any other width, or none, keeps the 48 mm and 32-character defaults.
 */
private fun paperWidthMmToPrinter(paperWidthMm: Double?): Pair<Float, Int> =
    if (paperWidthMm == 80.0) 72f to 48 else 48f to 32

/**
 * Groups BLUETOOTH_SCAN and BLUETOOTH_CONNECT under the alias "bluetooth", which every permission
 * check and request in this class uses by that name.
 */
@CapacitorPlugin(
    name = "PrinterPlugin",
    permissions = [
        Permission(
            alias = "bluetooth",
            strings = [
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            ]
        )
    ]
)
/**
 * Keeps no per-print state besides the executor; each call carries its own options, so a
 * permission callback must read them again from the saved call.
 */
class PrinterPlugin : Plugin() {

    /**
     * One worker thread runs every print job and every USB-permission follow-up, so jobs run one
     * after another in submission order and this class never drives two prints at the same time.
     */
    private val printExecutor = Executors.newSingleThreadExecutor()

    @PluginMethod
    fun printReceipt(call: PluginCall) {
        // Rejecting here, before any printing, makes the promise fail; later failures resolve
        // instead (see resolveError).
        val receipt = call.getObject("receipt")
        if (receipt == null) {
            call.reject("Немає поля receipt")
            return
        }
        // Missing feedMm or autoCut fall back to 0 and false, and 0 makes runConnected use its 15
        // mm default. Paper width is not read, so this receipt prints with the 48 mm /
        // 32-character defaults.
        val feedMm = call.getInt("feedMm", 0) ?: 0
        val autoCut = call.getBoolean("autoCut", false) ?: false

        // The callback name must match the @PermissionCallback method below, which Capacitor
        // invokes by name after the user answers.
        printWithConnection(call, "receiptPermsCallback", feedMm = feedMm, autoCut = autoCut) { printer ->
            printReceiptText(printer, receipt)
        }
    }

    @PermissionCallback
    private fun receiptPermsCallback(call: PluginCall) {
        // Capacitor hands the saved call back here, so every option is read again; the mode is
        // fixed to Bluetooth because only that mode asks for permission.
        val receipt = call.getObject("receipt") ?: return call.reject("Немає поля receipt")
        // A refusal resolves with success false instead of rejecting, like other print failures.
        if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
            resolveError(call, "Дозвіл на Bluetooth відхилено — увімкни «Пристрої поблизу» в Налаштування → Застосунки")
            return
        }
        val feedMm = call.getInt("feedMm", 0) ?: 0
        val autoCut = call.getBoolean("autoCut", false) ?: false
        runConnected("bluetooth", null, call, feedMm = feedMm, autoCut = autoCut) { printer ->
            printReceiptText(printer, receipt)
        }
    }

    @PluginMethod
    fun printFiscalReceipt(call: PluginCall) {
        val segments = call.getArray("segments")
        // An empty array is rejected like a missing one, since nothing would print.
        if (segments == null || segments.length() == 0) {
            call.reject("Немає поля segments")
            return
        }
        // Only exactly 80.0 selects the 72 mm / 48-character layout; 58 or no value gives 48 mm /
        // 32.
        val (widthMm, charsPerLine) = paperWidthMmToPrinter(call.getDouble("paperWidthMm"))
        val feedMm = call.getInt("feedMm", 0) ?: 0
        val autoCut = call.getBoolean("autoCut", false) ?: false

        printWithConnection(call, "fiscalPermsCallback", widthMm, charsPerLine, feedMm, autoCut) { printer ->
            printFiscalSegments(printer, segments)
        }
    }

    @PermissionCallback
    private fun fiscalPermsCallback(call: PluginCall) {
        val segments = call.getArray("segments") ?: return call.reject("Немає поля segments")
        if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
            resolveError(call, "Дозвіл на Bluetooth відхилено — увімкни «Пристрої поблизу» в Налаштування → Застосунки")
            return
        }
        val (widthMm, charsPerLine) = paperWidthMmToPrinter(call.getDouble("paperWidthMm"))
        val feedMm = call.getInt("feedMm", 0) ?: 0
        val autoCut = call.getBoolean("autoCut", false) ?: false
        runConnected("bluetooth", null, call, widthMm, charsPerLine, feedMm, autoCut) { printer ->
            printFiscalSegments(printer, segments)
        }
    }

    @PluginMethod
    fun printText(call: PluginCall) {
        val text = call.getString("text")
        // isNullOrEmpty rejects both an absent and an empty string.
        if (text.isNullOrEmpty()) {
            call.reject("Немає поля text")
            return
        }
        val (widthMm, charsPerLine) = paperWidthMmToPrinter(call.getDouble("paperWidthMm"))
        val feedMm = call.getInt("feedMm", 0) ?: 0
        val autoCut = call.getBoolean("autoCut", false) ?: false

        // receiptNumber is read inside the lambda, on the print thread, and is optional: without
        // digits no barcode is printed.
        printWithConnection(call, "textPermsCallback", widthMm, charsPerLine, feedMm, autoCut) { printer ->
            printPlainText(printer, text, call.getString("receiptNumber"))
        }
    }

    @PermissionCallback
    private fun textPermsCallback(call: PluginCall) {
        val text = call.getString("text")
        if (text.isNullOrEmpty()) {
            call.reject("Немає поля text")
            return
        }
        if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
            resolveError(call, "Дозвіл на Bluetooth відхилено — увімкни «Пристрої поблизу» в Налаштування → Застосунки")
            return
        }
        val (widthMm, charsPerLine) = paperWidthMmToPrinter(call.getDouble("paperWidthMm"))
        val feedMm = call.getInt("feedMm", 0) ?: 0
        val autoCut = call.getBoolean("autoCut", false) ?: false
        runConnected("bluetooth", null, call, widthMm, charsPerLine, feedMm, autoCut) { printer ->
            printPlainText(printer, text, call.getString("receiptNumber"))
        }
    }

    /**
     * Prints the text first, then a centred barcode of the receipt number's digits when it has
     * any.
     */
    private fun printPlainText(printer: EscPosPrinter, text: String, receiptNumber: String?) {
        printNativeText(printer, text)
        printBarcodeForReceiptNumber(printer, receiptNumber)
    }

    private fun printWithConnection(
        call: PluginCall,
        bluetoothCallback: String,
        widthMm: Float = 48f,
        charsPerLine: Int = 32,
        feedMm: Int = 0,
        autoCut: Boolean = false,
        action: (EscPosPrinter) -> Unit
    ) {
        // Any mode other than "bluetooth" or "network", including a missing one, ends up as USB in
        // runConnected.
        val mode = call.getString("mode") ?: "usb"
        if (mode == "bluetooth" && getPermissionState("bluetooth") != PermissionState.GRANTED) {
            // Returns without printing; Capacitor saves the call and resumes in the named
            // callback, which prints over Bluetooth only if permission was granted.
            requestPermissionForAlias("bluetooth", call, bluetoothCallback)
            return
        }
        // host is used only by the network branch.
        runConnected(mode, call.getString("host"), call, widthMm, charsPerLine, feedMm, autoCut, action)
    }

    private fun runConnected(
        mode: String,
        host: String?,
        call: PluginCall,
        widthMm: Float = 48f,
        charsPerLine: Int = 32,
        feedMm: Int = 0,
        autoCut: Boolean = false,
        action: (EscPosPrinter) -> Unit
    ) {
        // Paper fed after the content so the receipt clears the cutter
        val tailFeedMm = if (feedMm > 0) feedMm.toFloat() else 15f
        // Feeds, and optionally cuts, after the content; feedMm 0 feeds 15 mm and feedMm 5 feeds 5
        // mm. A failure of this tail step is swallowed, so the job still reports success once the
        // content itself printed.
        val withFeed: (EscPosPrinter) -> Unit = { printer ->
            action(printer)
            try {
                if (autoCut) {
                    printer.printFormattedTextAndCut("", tailFeedMm)
                } else {
                    printer.printFormattedText("", tailFeedMm)
                }
            } catch (_: Throwable) {
            }
        }
        // The with* helpers resolve the call themselves; this catch turns any thrown error,
        // including JSON errors from the action, into an error result, using the exception's class
        // name when it has no message.
        printExecutor.execute {
            try {
                when (mode) {
                    "bluetooth" -> withBluetoothPrinter(call, widthMm, charsPerLine, withFeed)
                    "network" -> withNetworkPrinter(host, call, widthMm, charsPerLine, withFeed)
                    else -> withUsbPrinter(call, widthMm, charsPerLine, withFeed)
                }
            } catch (e: Throwable) {
                resolveError(call, e.message ?: e.javaClass.simpleName)
            }
        }
    }

    private fun withNetworkPrinter(host: String?, call: PluginCall,
        widthMm: Float, charsPerLine: Int, action: (EscPosPrinter) -> Unit) {
        if (host.isNullOrBlank()) {
            resolveError(call, "Не вказано IP-адресу принтера")
            return
        }
        // ESC/POS network printers take raw print data on TCP port 9100.
        val connection = TcpConnection(host, 9100, 15)
        // 203 is the print resolution in dpi, shared by all three connection types.
        val printer = EscPosPrinter(connection, 203, widthMm, charsPerLine, CYRILLIC_CHARSET)
        try {
            // resolveSuccess is reached only if action returns; if it throws, finally still
            // disconnects and the exception goes up to runConnected's handler.
            action(printer)
            resolveSuccess(call)
        } finally {
            // Disconnect errors are ignored so they cannot replace the result already reported or
            // the exception in flight.
            try { printer.disconnectPrinter() } catch (_: Throwable) {}
        }
    }

    private fun withBluetoothPrinter(call: PluginCall,
        widthMm: Float, charsPerLine: Int, action: (EscPosPrinter) -> Unit) {
        // Uses the first paired printer in the order the library returns them; the caller cannot
        // choose among several paired printers.
        val connection = BluetoothPrintersConnections.selectFirstPaired()
        if (connection == null) {
            resolveError(call, "Немає спарених Bluetooth-принтерів — спарюйте принтер у налаштуваннях Android")
            return
        }
        val printer = EscPosPrinter(connection, 203, widthMm, charsPerLine, CYRILLIC_CHARSET)
        try {
            action(printer)
            resolveSuccess(call)
        } finally {
            try { printer.disconnectPrinter() } catch (_: Throwable) {}
        }
    }

    private fun withUsbPrinter(call: PluginCall,
        widthMm: Float, charsPerLine: Int, action: (EscPosPrinter) -> Unit) {
        val usbConnection = UsbPrintersConnections.selectFirstConnected(context)
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
        // A missing printer and a missing USB service give the same message.
        if (usbConnection == null || usbManager == null) {
            resolveError(call, "USB-принтер не знайдено — перевірте OTG-кабель і живлення принтера")
            return
        }
        // With permission already held, the job prints at once on the current executor thread.
        if (usbManager.hasPermission(usbConnection.device)) {
            doUsbPrint(usbConnection, call, widthMm, charsPerLine, action)
            return
        }
        val usbPermissionAction = "ua.galvonia.pos.USB_PERMISSION"
        // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the broadcast, and
        // setPackage keeps the intent aimed at this app; request code 0 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent across requests.
        val permissionIntent = PendingIntent.getBroadcast(
            context, 0, Intent(usbPermissionAction).setPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        // Prints once the user answers the USB permission dialog
        val permissionReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                try {
                    // Unregisters on the first answer so later broadcasts cannot trigger a second
                    // print; a failure to unregister is ignored.
                    context.unregisterReceiver(this)
                } catch (_: Throwable) {
                }
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                // Queues the print back onto the executor so USB work stays on the one print
                // thread and in order with other jobs.
                printExecutor.execute {
                    try {
                        if (granted) {
                            doUsbPrint(usbConnection, call, widthMm, charsPerLine, action)
                        } else {
                            resolveError(call, "Дозвіл на USB-пристрій відхилено")
                        }
                    } catch (e: Throwable) {
                        // This code runs outside runConnected's try, so its errors must be caught
                        // and reported here.
                        resolveError(call, e.message ?: e.javaClass.simpleName)
                    }
                }
            }
        }
        // Registered before requestPermission so the answer cannot arrive with no receiver
        // listening; RECEIVER_NOT_EXPORTED keeps other apps from reaching it.
        ContextCompat.registerReceiver(
            context, permissionReceiver, IntentFilter(usbPermissionAction),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        // Returns at once; the call stays open until the receiver answers it.
        usbManager.requestPermission(usbConnection.device, permissionIntent)
    }

    private fun doUsbPrint(usbConnection: UsbConnection,
        call: PluginCall, widthMm: Float, charsPerLine: Int,
        action: (EscPosPrinter) -> Unit) {
        val printer = EscPosPrinter(usbConnection, 203, widthMm, charsPerLine, CYRILLIC_CHARSET)
        try {
            action(printer)
            resolveSuccess(call)
        } finally {
            try { printer.disconnectPrinter() } catch (_: Throwable) {}
        }
    }

    // Brackets would otherwise be parsed as printer markup tags
    private fun escapeMarkup(s: String) =
        s.replace('[', '(').replace(']', ')').replace('<', '(').replace('>', ')')

    /**
     * Builds one text block and prints it through printNativeText, so its brackets are escaped
     * too. An item line looks like "Хліб x2 = 12.5", and a whole-number price or total prints as
     * 12.0 because getDouble returns a Double.
     */
    private fun printReceiptText(printer: EscPosPrinter, receipt: JSObject) {
        val sb = StringBuilder()
        sb.append("=== ")
            .append(receipt.optString("title", "ТЕСТОВИЙ ЧЕК"))
            .append(" ===\n")
        // get, getJSONArray, getInt and getDouble throw on missing keys (JSObject's getString gives
        // null). The runConnected handler reports that as the print error.
        sb.append("Чек № ").append(receipt.get("number")).append('\n')
        // A missing items array throws and the receipt is reported as failed; an empty one prints
        // only the header and the total.
        val items = receipt.getJSONArray("items")
        for (i in 0 until items.length()) {
            val it = items.getJSONObject(i)
            sb.append(it.getString("name"))
                .append(" x")
                .append(it.getInt("qty"))
                .append(" = ")
                .append(it.getDouble("price"))
                .append('\n')
        }
        sb.append("Разом: ").append(receipt.getDouble("total")).append('\n')
        printNativeText(printer, sb.toString())
    }

    /**
     * Escapes markup first, so only the [L] tags added here are parsed. It normalizes CRLF and CR
     * to LF, drops trailing newlines and left-aligns every line, e.g. "a\r\nb\n\n" becomes
     * "[L]a\n[L]b"; blank inner lines stay as bare "[L]", and text that is empty after trimming
     * prints nothing.
     */
    private fun printNativeText(printer: EscPosPrinter, text: String) {
        val body = escapeMarkup(text)
            .replace("\r\n", "\n").replace('\r', '\n')
            .trimEnd('\n')
        if (body.isEmpty()) return
        val formatted = body.split("\n").joinToString("\n") { "[L]$it" }
        // Zero feed: the spacing after the content comes only from runConnected's tail feed.
        printer.printFormattedText(formatted, 0f)
    }

    private fun printFiscalSegments(printer: EscPosPrinter, segments: JSArray) {
        for (i in 0 until segments.length()) {
            // getJSONObject throws on an element that is not an object, failing the job after
            // earlier segments have already printed.
            printFiscalSegment(printer, segments.getJSONObject(i))
        }
    }

    private fun printFiscalSegment(printer: EscPosPrinter, segment: JSONObject) {
        val text = segment.optString("text", "")
        // A segment with empty text is skipped whole, including its QR and barcode.
        if (text.isEmpty()) return
        printNativeText(printer, text)

        // A missing or undecodable image yields null, and the QR is then skipped without error.
        val qr = decodeBase64Bitmap(segment.optString("qrPng", ""))
        if (qr != null) printQrImage(printer, qr)

        printBarcodeForReceiptNumber(printer, segment.optString("receiptNumber", ""))
    }

    private fun printBarcodeForReceiptNumber(printer: EscPosPrinter, receiptNumber: String?) {
        // Keeps only digit characters, e.g. "№ 12-34/5" gives "12345"; with none, nothing is
        // printed.
        val digits = (receiptNumber ?: "").filter(Char::isDigit)
        if (digits.isEmpty()) return
        // Code 128 barcode with the library's own caption turned off; the digits are printed
        // centred on the next line instead.
        printer.printFormattedText(
            "[C]<barcode type='128' text='none' height='7'>${digits}</barcode>\n" +
                "[C]$digits",
            0f
        )
    }

    private fun decodeBase64Bitmap(base64: String): Bitmap? {
        if (base64.isEmpty()) return null
        return try {
            // Base64.decode throws on malformed input, and decodeByteArray returns null for bytes
            // it cannot decode; both cases end as null.
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Throwable) {
            null
        }
    }

    private fun printQrImage(printer: EscPosPrinter, qr: Bitmap) {
        // Takes 60% of the printable width, clamped to 1..360 px; a printer 384 px wide gives 230
        // px, and one 600 px wide would be capped at 360.
        val sizePx = (printer.printerWidthPx * 0.6f).toInt().coerceIn(1, 360)
        // Scaling without filtering keeps the QR modules hard-edged; a bitmap already at the
        // target size is used as is.
        val scaled = if (qr.width == sizePx && qr.height == sizePx) qr else
            Bitmap.createScaledBitmap(qr, sizePx, sizePx, false)
        printer.printFormattedText(
            "[C]<img>${PrinterTextParserImg.bitmapToHexadecimalString(printer, scaled)}</img>\n",
            0f
        )
    }

    private fun resolveSuccess(call: PluginCall) {
        val ret = JSObject()
        ret.put("success", true)
        call.resolve(ret)
    }

    /**
     * Failures resolve rather than reject, so the promise is fulfilled with success false and an
     * error text; a null message becomes a generic one.
     */
    fun resolveError(call: PluginCall, message: String?) {
        val ret = JSObject()
        ret.put("success", false)
        ret.put("error", message ?: "Невідома помилка друку")
        call.resolve(ret)
    }
}
