// Stand-ins for the point-of-sale devices (not rebuilt): a payment terminal, a network scale and a
// network printer, each a plain TCP peer on 127.0.0.1 at the port it is given (0: any free one),
// speaking the protocol that the app's plugins use with it.
package devices

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.json.JSONObject

/** A TCP server on 127.0.0.1 that serves each connection on its own thread until closed. */
abstract class TcpStandIn(port: Int) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true) {
            while (true) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { socket.use { try { serve(it) } catch (_: IOException) {} } }
            }
        }
    }

    protected abstract fun serve(socket: Socket)

    override fun close() = server.close()
}

/**
 * Payment terminal: JSON frames each ended by one 0x00 byte. Answers PingDevice, the identify
 * ServiceMessage, and Purchase, Refund and Withdrawal from what was asked, with one deviceBusy
 * ServiceMessage before the final answer.
 */
class TerminalStandIn(port: Int = 0) : TcpStandIn(port) {
    private val nextRrn = AtomicLong(417000000001)
    private val amounts = ConcurrentHashMap<String, String>()

    override fun serve(socket: Socket) {
        val input = socket.getInputStream().buffered()
        val out = socket.getOutputStream()
        fun send(method: String, params: JSONObject, error: String? = null) {
            val frame = JSONObject().put("method", method).put("step", 0).put("params", params)
                .put("error", error != null).put("errorDescription", error ?: "")
            out.write(frame.toString().toByteArray(Charsets.UTF_8) + 0)
            out.flush()
        }
        while (true) {
            val text = readFrame(input) ?: return
            if (text.isEmpty()) continue
            val request = JSONObject(text)
            val method = request.getString("method")
            val params = request.optJSONObject("params") ?: JSONObject()
            when (method) {
                "PingDevice" -> send(method, JSONObject().put("code", "00"))
                "ServiceMessage" -> send(method, JSONObject().put("msgType", params.optString("msgType")).put("result", true))
                "Purchase", "Refund", "Withdrawal" -> {
                    send("ServiceMessage", JSONObject().put("msgType", "deviceBusy").put("msgText", "Прикладіть картку"))
                    val rrn = if (method == "Withdrawal") params.optString("invoiceNumber") else nextRrn.getAndIncrement().toString()
                    val amount = if (method == "Withdrawal") amounts[rrn] else params.optString("amount")
                    if (amount == null || (amount.toDoubleOrNull() ?: 0.0) <= 0.0) {
                        send(method, JSONObject(), if (amount == null) "Операцію $rrn не знайдено" else "Некоректна сума")
                        continue
                    }
                    amounts[rrn] = amount
                    val merchant = params.optString("merchantId")
                    send(method, JSONObject().put("amount", amount).put("pan", "4111********1111")
                        .put("paymentSystem", "VISA").put("bankAcquirer", "Тестовий банк")
                        .put("approvalCode", "A" + rrn.takeLast(5)).put("rrn", rrn)
                        .put("terminalId", "T$port").put("merchant", merchant)
                        .put("receipt", "$method $amount UAH\nRRN $rrn\nMerchant $merchant"))
                }
                else -> send(method, JSONObject(), "Unknown method")
            }
        }
    }

    /** One frame up to its 0x00; null at the end of the stream. */
    private fun readFrame(input: InputStream): String? {
        val frame = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) return null
            if (b == 0) return frame.toString("UTF-8")
            frame.write(b)
        }
    }
}

/** Network scale: answers each request (two 0x00 bytes, then W CR) with the 18-byte frame of its weight. */
class ScaleStandIn(@Volatile var weightKg: Double, port: Int = 0) : TcpStandIn(port) {
    @Volatile var steady = true

    override fun serve(socket: Socket) {
        val request = socket.getInputStream().readNBytes(4)
        if (!request.contentEquals(byteArrayOf(0, 0, 'W'.code.toByte(), '\r'.code.toByte()))) return
        val status = if (steady) "ST" else "US"
        socket.getOutputStream().write(String.format(Locale.ROOT, "%s,GS,%+08.3fkg\r\n", status, weightKg).toByteArray())
    }
}

/** Network printer on a raw socket: keeps the bytes that each connection sent. */
class PrinterStandIn(port: Int) : TcpStandIn(port) {
    val jobs = CopyOnWriteArrayList<ByteArray>()

    override fun serve(socket: Socket) {
        jobs.add(socket.getInputStream().readBytes())
    }
}
