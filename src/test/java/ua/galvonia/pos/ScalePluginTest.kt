/*
 * Tests the scale plugin's readWeight over the network, CAS, Mettler and BTA protocols, plus the
 * frame decoders called directly. USB scales are played through ShadowUsbWire: respond maps each
 * block the plugin writes to a reply or null, and controls records the control transfers, so the
 * serial settings the plugin chose can be checked. AppHost is lazy, so the decoder tests never
 * start an activity.
 */
package ua.galvonia.pos

import android.hardware.usb.UsbConstants
import devices.ScaleStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

private const val PERMISSION_ACTION = "ua.galvonia.pos.SCALE_USB_PERMISSION"
/**
 * CDC class request codes, matched against the recorded control transfers.
 */
private const val SET_LINE_CODING = 0x20
private const val SET_CONTROL_LINE_STATE = 0x22

/** A CAS answer block: SOH STX, [text] (status, sign, weight, unit), BCC, ETX, EOT. */
private fun casFrame(text: String) = byteArrayOf(0x01, 0x02) + text.toByteArray() + byteArrayOf(0x00, 0x03, 0x04)

@RunWith(RobolectricTestRunner::class)
class ScalePluginTest {
    private val app by lazy { AppHost() }

    @Before
    fun setUp() = ShadowUsbWire.reset()

    private fun readWeight(options: String) = app.call("ScalePlugin", "readWeight", JSONObject(options))

    // A good reading has success true, the weight within 1e-9 kg and stabilizing false.
    private fun assertWeight(expectedKg: Double, result: JSONObject) {
        assertEquals(result.toString(), true, result.getBoolean("success"))
        assertEquals(expectedKg, result.getDouble("weightKg"), 1e-9)
        assertEquals(false, result.getBoolean("stabilizing"))
    }

    private fun assertError(expected: String, result: JSONObject) {
        assertEquals(result.toString(), false, result.getBoolean("success"))
        assertEquals(expected, result.getString("error"))
    }

    /** Plays a scale that answers the request frame "W\r" with [frame]. */
    private fun answerRequestWith(frame: String) {
        // Any other block the plugin writes gets no reply.
        ShadowUsbWire.respond = { if (it.contentEquals(SCALE_REQUEST_FRAME)) frame.toByteArray(Charsets.US_ASCII) else null }
    }

    /** The 7 data bytes of the last SET_LINE_CODING the app sent. */
    private fun lineCoding() = ShadowUsbWire.controls.last { it.request == SET_LINE_CODING }.data!!.toList()

    // Expected SET_LINE_CODING data: the baud as little-endian bytes, stop-bits 0, parity, 8 data
    // bits. Example: 9600 is 0x2580, giving 0x80, 0x25, 0, 0; only the two low bytes are filled,
    // so bauds must stay below 65536.
    private fun lineCodingOf(baud: Int, parity: Int) =
        listOf(baud, baud shr 8, 0, 0, 0, parity, 8).map { it.toByte() }

    @Test
    fun networkScaleGivesItsWeight() {
        // A scale on a loopback port answering 1.234 kg; a missing host or a missing port each
        // give the address error.
        ScaleStandIn(1.234).use { scale ->
            assertWeight(1.234, readWeight("""{"protocol":"network","host":"127.0.0.1","port":${scale.port}}"""))
        }
        assertError("Не вказано адресу мережевих ваг", readWeight("""{"protocol":"network","port":9999}"""))
        assertError("Не вказано адресу мережевих ваг", readWeight("""{"protocol":"network","host":"127.0.0.1"}"""))
    }

    @Test
    fun casScaleAnswersHandshakeAtNineThousandSixHundredBaudNoParity() {
        // CAS handshake: ENQ 0x05 is answered with ACK 0x06, then DC1 0x11 with the block. "S
        // 01.250kg" is stable, unsigned, 01.250, so 1.25 kg at 9600 baud with no parity.
        UsbHost.attach(UsbConstants.USB_CLASS_CDC_DATA, permitted = true)
        val block = casFrame("S 01.250kg")
        ShadowUsbWire.respond = {
            when (it.singleOrNull()) {
                0x05.toByte() -> byteArrayOf(0x06)
                0x11.toByte() -> block
                else -> null
            }
        }
        assertWeight(1.25, readWeight("""{"protocol":"cas"}"""))
        assertEquals(lineCodingOf(9600, 0), lineCoding())
    }

    @Test
    fun mettlerScaleAnswersRequestAtFourThousandEightHundredBaudEvenParity() {
        UsbHost.attach(UsbConstants.USB_CLASS_VENDOR_SPEC, permitted = true)
        // STX then the digits 01234 is 1234 g, read as 1.234 kg, at 4800 baud with even parity.
        answerRequestWith("\u000201234")
        assertWeight(1.234, readWeight("""{"protocol":"mettler"}"""))
        assertEquals(lineCodingOf(4800, 2), lineCoding())
    }

    @Test
    fun btaScaleAnswersRequestWithDtrAndRtsLow() {
        UsbHost.attach(UsbConstants.USB_CLASS_CDC_DATA, permitted = true)
        answerRequestWith("ST,GS,+001.234kg\r\n")
        assertWeight(1.234, readWeight("""{"protocol":"bta"}"""))
        assertEquals(lineCodingOf(4800, 2), lineCoding())
        // A control line state of 0 leaves both DTR (bit 0) and RTS (bit 1) low.
        assertEquals(0, ShadowUsbWire.controls.last { it.request == SET_CONTROL_LINE_STATE }.value)
    }

    @Test
    fun usbPermissionAnswerDecidesTheReading() {
        // One device without permission: the first reading is refused by the permission answer,
        // the second is granted and reads 2.5 kg.
        val device = UsbHost.attach(UsbConstants.USB_CLASS_CDC_DATA, permitted = false)
        answerRequestWith("ST,GS,+002.500kg\r\n")
        val denied = app.post("ScalePlugin", "readWeight", JSONObject().put("protocol", "bta"))
        UsbHost.answerPermission(PERMISSION_ACTION, device, granted = false)
        assertError("Дозвіл на USB-пристрій відхилено", AppHost.await { app.answers(denied).firstOrNull() }.getJSONObject("data"))

        val granted = app.post("ScalePlugin", "readWeight", JSONObject().put("protocol", "bta"))
        UsbHost.answerPermission(PERMISSION_ACTION, device, granted = true)
        assertWeight(2.5, AppHost.await { app.answers(granted).firstOrNull() }.getJSONObject("data"))
    }

    @Test
    fun missingProtocolIsRejectedAndMissingScaleReported() {
        // No USB device means the scale-not-found error; no protocol at all rejects the call with
        // a message.
        assertError("Ваги не знайдено — перевірте USB-перехідник", readWeight("""{"protocol":"mettler"}"""))
        assertEquals("Немає поля protocol", readWeight("{}").getString("message"))
    }

    /** Both take the full 8 s poll, so they run side by side. */
    @Test
    fun pollEndsWithLastErrorWhenNoScaleAnswersOrWeightStaysUnstable() {
        // Opening and closing a server socket gives a port nobody listens on. The Mettler reply
        // carries status 0x01, bit 0, so every poll is unstable; both calls are posted before
        // either is awaited, so their polls overlap.
        val freePort = ServerSocket(0).use { it.localPort }
        UsbHost.attach(UsbConstants.USB_CLASS_CDC_DATA, permitted = true)
        answerRequestWith("\u0002?\u0001\r\n\u0000")
        val network = app.post("ScalePlugin", "readWeight",
            JSONObject().put("protocol", "network").put("host", "127.0.0.1").put("port", freePort))
        val usb = app.post("ScalePlugin", "readWeight", JSONObject().put("protocol", "mettler"))
        assertError("не вдалось з'єднатись з вагами по мережі", AppHost.await { app.answers(network).firstOrNull() }.getJSONObject("data"))
        assertError("вага нестабільна", AppHost.await { app.answers(usb).firstOrNull() }.getJSONObject("data"))
    }

    @Test
    fun decodersReportEachError() {
        // Literal copies of the decoders' messages, which are private to their file.
        val noReply = "ваги не відповіли — перевірте з'єднання"
        val garbled = "незрозуміла відповідь ваг"
        val unstable = "вага нестабільна"
        val overload = "перевантаження ваг"
        fun cas(status: Char, sign: Char) = casFrame("$status${sign}01.250kg")
        // A CAS frame cut to 12 bytes is shorter than 15, and a Mettler STX with four digits is
        // five bytes, under six: both are garbled. A BTA frame without CR LF is 16 bytes, under
        // 18, and garbled too. Status 0x04 has bit 0 clear, so it is reported with its hex value.
        val cases = listOf(
            decodeCasFrame(ByteArray(0)) to noReply,
            decodeCasFrame(cas('S', ' ').copyOf(12)) to garbled,
            decodeCasFrame(cas('U', ' ')) to unstable,
            decodeCasFrame(cas('S', 'F')) to overload,
            decodeMettlerFrame(ByteArray(0)) to noReply,
            decodeMettlerFrame("\u00020123".toByteArray()) to garbled,
            decodeMettlerFrame("\u0002?\u0001".toByteArray()) to unstable,
            decodeMettlerFrame("\u0002?\u0004".toByteArray()) to "помилка ваг, статус 0x04",
            decodeBtaFrame(ByteArray(0)) to noReply,
            decodeBtaFrame("ST,GS,+001.234kg".toByteArray()) to garbled,
            decodeBtaFrame("US,GS,+001.234kg\r\n".toByteArray()) to unstable,
            decodeBtaFrame("OL,GS,+999.999kg\r\n".toByteArray()) to overload,
        )
        // The index in the message names the case that failed.
        for ((i, case) in cases.withIndex()) assertEquals("case $i", ScaleReading(null, case.second), case.first)
    }

    @Test
    fun decodersScaleGramsAndSignNegativeWeights() {
        // " g" divides by 1000: +01234.0 becomes 1.234 kg, with NT accepted like GS; a CAS '-'
        // sign gives -0.75 kg.
        assertEquals(ScaleReading(1.234, null), decodeBtaFrame("ST,NT,+01234.0 g\r\n".toByteArray()))
        assertEquals(ScaleReading(-0.75, null), decodeCasFrame(casFrame("S-00.750kg")))
    }
}
