/*
 * Tests the printer plugin over network, USB and Bluetooth by checking the ESC/POS bytes each
 * print produces. Network prints go to a listener on port 9100 that collects jobs; USB prints go
 * through UsbHost and ShadowUsbWire, which is reset before each test; Bluetooth prints are read
 * back from the RFCOMM socket's sink on a drain thread. assertPrinted only needs the expected
 * parts in order, so bytes between them are ignored. Missing arguments are rejected with a
 * message, while device failures resolve with success false and an error.
 */
package ua.galvonia.pos

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbConstants
import android.util.Base64
import devices.PrinterStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.concurrent.thread

/**
 * The printer side gets text in windows-1251, so expected strings are turned into those bytes
 * before searching.
 */
private val CP1251 = charset("windows-1251")
private const val PLUGIN = "PrinterPlugin"
/**
 * Broadcast action of the plugin's USB permission request; answerPermission sends it with the
 * grant or refusal.
 */
private const val USB_PERMISSION = "ua.galvonia.pos.USB_PERMISSION"

/**
 * Lets control codes above 127 be written as plain ints; each value keeps only its low eight bits.
 */
private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
private fun cp(s: String) = s.toByteArray(CP1251)

/**
 * Index of the first match of [part] at or after [from], or -1. Example: in 1,2,3,2,3 the part 2,3
 * from index 2 is found at 3.
 */
private fun ByteArray.find(part: ByteArray, from: Int = 0): Int =
    (from..size - part.size).firstOrNull { i -> part.indices.all { this[i + it] == part[it] } } ?: -1

/** Asserts that [printed] holds each of [parts] (text in windows-1251 or raw bytes), in order. */
private fun assertPrinted(printed: ByteArray, vararg parts: Any) {
    // at moves past each match, so parts must appear in order without overlapping; a failure shows
    // the whole print decoded.
    var at = 0
    for (part in parts) {
        val p = if (part is String) cp(part) else part as ByteArray
        val i = printed.find(p, at)
        assertTrue("no ${String(p, CP1251)} after $at in ${String(printed, CP1251)}", i >= 0)
        at = i + p.size
    }
}

@RunWith(RobolectricTestRunner::class)
class PrinterPluginTest {
    /**
     * A new app and printer listener per test; the listener is closed after each test so port 9100
     * is free again.
     */
    private val app = AppHost()
    private val printer = PrinterStandIn(9100)
    private val application = RuntimeEnvironment.getApplication()
    /**
     * The application's adapter, whose shadow the Bluetooth tests enable and give bonded devices.
     */
    private val adapter: BluetoothAdapter = application.getSystemService(BluetoothManager::class.java).adapter

    @Before
    fun resetUsb() = ShadowUsbWire.reset()

    @After
    fun closePrinter() = printer.close()

    private fun print(method: String, options: JSONObject) = app.call(PLUGIN, method, options)

    private fun network(options: JSONObject) = options.put("mode", "network").put("host", "127.0.0.1")

    /**
     * Two items, one with a Cyrillic name and one with square brackets, and total 83; [fields] are
     * added on top, and leaving out number makes the print fail.
     */
    private fun receipt(vararg fields: Pair<String, Any>) = JSONObject().put("items", JSONArray()
        .put(JSONObject().put("name", "Хліб житній").put("qty", 2).put("price", 25.5))
        .put(JSONObject().put("name", "Milk [1L]").put("qty", 1).put("price", 32)))
        .put("total", 83).apply { fields.forEach { put(it.first, it.second) } }

    /** A 40×40 PNG of 8-pixel black and white squares, black at the top left, in base64. */
    private fun checkerPng(): String {
        // Cell colour is black when x / 8 + y / 8 is even: pixel (0,0) is black, (8,0) white,
        // (8,8) black.
        val bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        for (x in 0 until 40) for (y in 0 until 40) {
            bitmap.setPixel(x, y, if ((x / 8 + y / 8) % 2 == 0) Color.BLACK else Color.WHITE)
        }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
    }

    @Test
    fun printReceiptOverNetworkPrintsTitleItemsAndTotal() {
        // Success comes from the plugin; the job itself is awaited, since the listener may take it
        // in later.
        val r = print("printReceipt", network(JSONObject().put("receipt", receipt("number" to 17))))
        assertTrue(r.getBoolean("success"))
        val job = AppHost.await { printer.jobs.firstOrNull() }
        // The job must start with ESC @ and ESC t 46, then title, number, item and total lines;
        // "[1L]" prints as "(1L)" and prices as doubles such as 32.0.
        assertPrinted(job, bytes(0x1B, 0x40, 0x1B, 0x74, 46), "=== ТЕСТОВИЙ ЧЕК ===\n", "Чек № 17\n",
            "Хліб житній x2 = 25.5\n", "Milk (1L) x1 = 32.0\n", "Разом: 83.0\n")
    }

    @Test
    fun printFiscalReceiptOverUsbPrintsSegmentsQrBarcodeAndCut() {
        // A USB printer-class device that already has permission, so no permission prompt is
        // involved.
        UsbHost.attach(UsbConstants.USB_CLASS_PRINTER, true)
        val segments = JSONArray()
            .put(JSONObject().put("text", "ТОВ «Галвонія»\nПН 1234567890"))
            .put(JSONObject().put("text", "Фіскальний чек").put("qrPng", checkerPng())
                .put("receiptNumber", "ФН-00123"))
        // 80 mm paper with autoCut, whose cut is checked at the end.
        val r = print("printFiscalReceipt",
            JSONObject().put("segments", segments).put("paperWidthMm", 80).put("autoCut", true))
        assertTrue(r.getBoolean("success"))
        val sent = ShadowUsbWire.sentBytes()
        // 72 mm at 203 dpi is 576 dots; 60% is 345: GS v 0 with (345 + 7) / 8 = 44 bytes a row, 345 rows
        val raster = bytes(0x1D, 0x76, 0x30, 0, 44, 0, 345 and 0xFF, 345 shr 8)
        // The barcode is GS k 73 with seven data bytes built from the receipt number's digits
        // 00123: "{C" with pairs 0 and 12, then "{B" with the odd digit 3; the digits are also
        // printed as text.
        assertPrinted(sent, "ТОВ «Галвонія»\n", "ПН 1234567890\n", "Фіскальний чек\n", raster,
            bytes(0x1D, 0x6B, 73, 7) + cp("{C") + bytes(0, 12) + cp("{B3"), "00123\n")
        // The checker's first row: 69 black pixels (8 of 40 scaled to 345), then white
        val image = sent.find(raster) + raster.size
        // Byte 0 is the first eight dots, all black; byte 10 holds dots 80 to 87, past the 69
        // black ones, so it is white.
        assertEquals(0xFF, sent[image].toInt() and 0xFF)
        assertEquals(0x00, sent[image + 10].toInt())
        // The print ends with GS V 49, and the USB connection is closed exactly once.
        assertEquals(bytes(0x1D, 0x56, 49).toList(), sent.takeLast(3))
        assertEquals(1, ShadowUsbWire.closes.get())
    }

    @Test
    fun printTextOverBluetoothPrintsLinesBarcodeAndFeed() {
        // Permissions granted, adapter on and exactly one bonded device, which the plugin is
        // expected to print to.
        shadowOf(application).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(adapter).setBondedDevices(setOf(device))
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        val received = ByteArrayOutputStream()
        // Daemon thread because the sink's read blocks; it copies chunks under a lock until the
        // stream ends or throws.
        val drain = thread(isDaemon = true) {
            val chunk = ByteArray(1024)
            try {
                while (true) {
                    val n = sink.read(chunk)
                    if (n < 0) break
                    synchronized(received) { received.write(chunk, 0, n) }
                }
            } catch (_: Exception) {
            }
        }
        // CRLF in the text gives separate lines, and "№ 42" gives a barcode of its digits only: GS
        // k 73 with three bytes, "{C" and 42.
        val r = print("printText", JSONObject().put("mode", "bluetooth").put("text", "Рядок один\r\nРядок два")
            .put("receiptNumber", "№ 42").put("feedMm", 20))
        assertTrue(r.getBoolean("success"))
        // 20 mm at 203 dpi: 160 dots, fed by ESC J 160 at the end
        val feed = bytes(0x1B, 0x4A, 160)
        // Waits until the feed bytes arrive, since the bytes may come after the call has resolved.
        val printed = AppHost.await {
            synchronized(received) { received.toByteArray() }.takeIf { it.find(feed) >= 0 }
        }
        drain.interrupt()
        assertPrinted(printed, "Рядок один\n", "Рядок два\n",
            bytes(0x1D, 0x6B, 73, 3) + cp("{C") + bytes(42), "42\n", feed)
        // The feed must be the very last bytes printed.
        assertEquals(printed.size, printed.find(feed) + feed.size)
    }

    @Test
    fun missingFieldsAreRejectedOrFailThePrint() {
        // Missing fields reject the call with a message; an empty segments array counts as
        // missing.
        assertEquals("Немає поля receipt", print("printReceipt", JSONObject()).getString("message"))
        assertEquals("Немає поля segments",
            print("printFiscalReceipt", JSONObject().put("segments", JSONArray())).getString("message"))
        assertEquals("Немає поля text", print("printText", JSONObject()).getString("message"))

        // A receipt without number is accepted but the print resolves with success false and an
        // error naming number.
        val noNumber = print("printReceipt", network(JSONObject().put("receipt", receipt())))
        assertFalse(noNumber.getBoolean("success"))
        assertTrue(noNumber.getString("error"), noNumber.getString("error").contains("number"))

        // Network mode with no host resolves with success false rather than rejecting.
        val noHost = print("printText", JSONObject().put("mode", "network").put("text", "x"))
        assertFalse(noHost.getBoolean("success"))
        assertEquals("Не вказано IP-адресу принтера", noHost.getString("error"))
    }

    @Test
    fun usbWithoutPrinterFailsAndPermissionAnswerDecides() {
        val options = JSONObject().put("text", "Після дозволу")
        assertEquals("USB-принтер не знайдено — перевірте OTG-кабель і живлення принтера",
            print("printText", options).getString("error"))

        // The device is attached without permission, so each print waits on the permission
        // broadcast sent by the helper below.
        val device = UsbHost.attach(UsbConstants.USB_CLASS_PRINTER, false)
        fun printAfterAnswer(granted: Boolean): JSONObject {
            val id = app.post(PLUGIN, "printText", options)
            UsbHost.answerPermission(USB_PERMISSION, device, granted)
            return AppHost.await { app.answers(id).firstOrNull() }.getJSONObject("data")
        }
        val refused = printAfterAnswer(false)
        assertFalse(refused.getBoolean("success"))
        assertEquals("Дозвіл на USB-пристрій відхилено", refused.getString("error"))
        // After the refusal nothing reaches the USB wire.
        assertEquals(0, ShadowUsbWire.sentBytes().size)

        assertTrue(printAfterAnswer(true).getBoolean("success"))
        assertPrinted(ShadowUsbWire.sentBytes(), "Після дозволу\n")
    }

    @Test
    fun bluetoothPermissionRefusedOrNoBondedDeviceFails() {
        val options = JSONObject().put("mode", "bluetooth").put("text", "x")
        // With no Bluetooth permission the plugin asks the activity; the test waits for that
        // request and answers it as denied.
        val id = app.post(PLUGIN, "printText", options)
        val request = AppHost.await { shadowOf(app.activity).lastRequestedPermission }
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        val refused = AppHost.await { app.answers(id).firstOrNull() }.getJSONObject("data")
        assertFalse(refused.getBoolean("success"))
        assertEquals("Дозвіл на Bluetooth відхилено — увімкни «Пристрої поблизу» в Налаштування → Застосунки",
            refused.getString("error"))

        // Permissions and adapter are now in place, but with no bonded device the print fails with
        // its own message.
        shadowOf(application).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(emptySet())
        assertEquals("Немає спарених Bluetooth-принтерів — спарюйте принтер у налаштуваннях Android",
            print("printText", options).getString("error"))
    }
}
