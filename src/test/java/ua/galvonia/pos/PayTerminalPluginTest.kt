/*
 * Tests the payment-terminal plugin end to end: each call goes through AppHost to the plugin,
 * which talks to a terminal listening on a loopback port, and the resolved data is checked.
 * Progress events are caught by registering a listener first and reading every answer under its
 * callback id. The last test exercises the framing, amount and answer helpers directly on byte
 * streams.
 */
package ua.galvonia.pos

import devices.TerminalStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PayTerminalPluginTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and terminal;
     * the terminal is closed after each one.
     */
    private val app = AppHost()
    private val terminal = TerminalStandIn()

    @After
    fun closeTerminal() = terminal.close()

    /**
     * Fills ip and port for every call, then adds [options]; a pair with the same key overwrites
     * the earlier value.
     */
    private fun call(method: String, vararg options: Pair<String, Any>): JSONObject {
        val o = JSONObject().put("ip", "127.0.0.1").put("port", terminal.port)
        options.forEach { o.put(it.first, it.second) }
        return app.call("PayTerminalPlugin", method, o)
    }

    @Test
    fun chargeReportsProgressAndReturnsTerminalAnswer() {
        // Posted without waiting: each progress event comes back as a further answer under this
        // callback id.
        val listener = app.post("PayTerminalPlugin", "addListener", JSONObject().put("eventName", "terminalProgress"))
        val r = call("charge", "amount" to 12.5, "merchantId" to "M7")
        assertTrue(r.getBoolean("success"))
        assertEquals(12.5, r.getDouble("amount"), 0.0)
        assertEquals("4111********1111", r.getString("cardMask"))
        // The auth code is expected to be "A" followed by the last five characters of the RRN,
        // which ties it to this call.
        assertEquals("A" + r.getString("rrn").takeLast(5), r.getString("authCode"))
        assertEquals("T${terminal.port}", r.getString("terminalId"))
        assertEquals("M7", r.getString("merchantId"))
        assertEquals("Purchase 12.50 UAH\nRRN ${r.getString("rrn")}\nMerchant M7", r.getString("receiptText"))
        val events = app.answers(listener).map { it.getJSONObject("data") }
        // Five steps with waitingCard twice; the fourth event carries the card prompt.
        assertEquals(listOf("connecting", "sending", "waitingCard", "waitingCard", "received"), events.map { it.getString("step") })
        assertEquals("Прикладіть картку", events[3].getString("message"))
    }

    @Test
    fun refundWithAndWithoutOriginalRrn() {
        // Refund succeeds with and without origRrn; with no merchantId given, the answer holds
        // "0".
        for (r in listOf(call("refund", "amount" to 3, "origRrn" to "417000000001"), call("refund", "amount" to 3))) {
            assertTrue(r.getBoolean("success"))
            assertEquals(3.0, r.getDouble("amount"), 0.0)
            assertEquals("0", r.getString("merchantId"))
        }
    }

    @Test
    fun cancelWithdrawsEarlierOperation() {
        val charged = call("charge", "amount" to 7.25)
        // Cancel is given the RRN of a real charge and must answer with that RRN and the charge's
        // amount.
        val r = call("cancel", "origRrn" to charged.getString("rrn"))
        assertTrue(r.getBoolean("success"))
        assertEquals(charged.getString("rrn"), r.getString("rrn"))
        assertEquals(7.25, r.getDouble("amount"), 0.0)
    }

    @Test
    fun missingArgumentsDeclineAndUnreachableTerminalResolveFailure() {
        // No ip here, so the call is rejected before any connection; refund lacks amount and
        // cancel lacks origRrn.
        assertEquals("Не вказано IP термінала чи суму", app.call("PayTerminalPlugin", "charge", JSONObject().put("amount", 1)).getString("error"))
        assertEquals("Не вказано IP термінала чи суму", call("refund").getString("error"))
        assertEquals("Не вказано IP термінала чи RRN операції для скасування", call("cancel").getString("error"))

        // A zero amount resolves as a decline with noResponse false, unlike the closed terminal
        // below, which gives noResponse true.
        val declined = call("charge", "amount" to 0)
        assertFalse(declined.getBoolean("success"))
        assertEquals("Некоректна сума", declined.getString("error"))
        assertFalse(declined.getBoolean("noResponse"))

        terminal.close()
        val unreachable = call("charge", "amount" to 1)
        assertFalse(unreachable.getBoolean("success"))
        assertTrue(unreachable.getBoolean("noResponse"))
    }

    @Test
    fun framingAmountAndAnswerRules() {
        val out = ByteArrayOutputStream()
        // first=true puts a lone 0x00 before the first frame. Dropping that byte and appending an
        // unterminated frame gives three reads, and a fourth at end of stream returns an empty
        // string; the Є checks the UTF-8 round trip.
        sendFrame(out, buildEnvelope("PingDevice", JSONObject()), true)
        sendFrame(out, JSONObject().put("a", "Є"))
        val bytes = out.toByteArray()
        assertEquals(0, bytes[0].toInt())
        val input = ByteArrayInputStream(bytes.copyOfRange(1, bytes.size) + "{\"b\":1}".toByteArray())
        assertEquals("{\"method\":\"PingDevice\",\"step\":0,\"params\":{}}", readFrame(input))
        assertEquals("{\"a\":\"Є\"}", readFrame(input))
        assertEquals("{\"b\":1}", readFrame(input))
        assertEquals("", readFrame(input))

        val locale = Locale.getDefault()
        // uk-UA uses a comma as its decimal separator, yet the amount must still come out with a
        // dot.
        Locale.setDefault(Locale.forLanguageTag("uk-UA"))
        try {
            assertEquals("1234.50", formatAmount(1234.5))
        } finally {
            Locale.setDefault(locale)
        }

        // A blank errorDescription must still yield a non-blank error text.
        val declined = parseTerminalResponse(JSONObject().put("error", true).put("errorDescription", " "))
        assertFalse(declined.success)
        assertTrue(declined.error!!.isNotBlank())
    }
}
