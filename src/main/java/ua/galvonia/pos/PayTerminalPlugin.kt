/*
 * Exposes charge, refund and cancel to the web side; each checks its arguments, then on a new
 * thread opens a TCP socket to the payment terminal and runs one request. runOperation performs a
 * PingDevice and identify handshake, sends the request envelope and waits for the final reply,
 * skipping deviceBusy service messages and emitting terminalProgress events on the way. Every
 * outcome, bad input and exceptions included, goes back through call.resolve with a success flag.
 */
package ua.galvonia.pos

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/** Таймаут подключения к терминалу и рукопожатия. */
private const val CONNECT_TIMEOUT_MS = 5_000

/** Ожидание полного ответа на операцию. */
private const val OPERATION_TIMEOUT_MS = 120_000

/**
 * Used when the call passes no port.
 */
private const val DEFAULT_PORT = 2000

/**
 * Плагин прямого TCP-обмена с платёжным терминалом: покупка, возврат и отмена операции.
 */
@CapacitorPlugin(name = "PayTerminalPlugin")
class PayTerminalPlugin : Plugin() {

    /**
     * Purchase of amount; a missing or empty merchantId is sent as "0" and discount is always
     * empty.
     */
    @PluginMethod
    fun charge(call: PluginCall) {
        val ip = call.getString("ip")
        val amount = call.getDouble("amount")
        // Bad input resolves at once with success false and noResponse false, and nothing reaches
        // the terminal.
        if (ip.isNullOrBlank() || amount == null) {
            resolveError(call, "Не вказано IP термінала чи суму")
            return
        }
        val port = call.getInt("port") ?: DEFAULT_PORT
        val merchantId = call.getString("merchantId")?.takeIf { it.isNotEmpty() } ?: "0"
        runInBackground(call) {
            runOperation(call, ip, port, "Purchase") { params ->
                params.put("amount", formatAmount(amount))
                params.put("discount", "")
                params.put("merchantId", merchantId)
            }
        }
    }

    /**
     * The original RRN is added as rrn only when non-blank, so a refund can go out without it.
     */
    @PluginMethod
    fun refund(call: PluginCall) {
        val ip = call.getString("ip")
        val amount = call.getDouble("amount")
        if (ip.isNullOrBlank() || amount == null) {
            resolveError(call, "Не вказано IP термінала чи суму")
            return
        }
        val port = call.getInt("port") ?: DEFAULT_PORT
        val origRrn = call.getString("origRrn") // необов'язковий RRN для повернення коштів
        val merchantId = call.getString("merchantId")?.takeIf { it.isNotEmpty() } ?: "0"
        runInBackground(call) {
            runOperation(call, ip, port, "Refund") { params ->
                params.put("amount", formatAmount(amount))
                if (!origRrn.isNullOrBlank()) params.put("rrn", origRrn)
                params.put("merchantId", merchantId)
            }
        }
    }

    @PluginMethod
    fun cancel(call: PluginCall) {
        val ip = call.getString("ip")
        val origRrn = call.getString("origRrn")
        // Unlike refund, cancel requires origRrn and sends it as invoiceNumber.
        if (ip.isNullOrBlank() || origRrn.isNullOrBlank()) {
            resolveError(call, "Не вказано IP термінала чи RRN операції для скасування")
            return
        }
        val port = call.getInt("port") ?: DEFAULT_PORT
        val merchantId = call.getString("merchantId")?.takeIf { it.isNotEmpty() } ?: "0"
        runInBackground(call) {
            // Withdrawal — протокольна назва команди скасування операції
            runOperation(call, ip, port, "Withdrawal") { params ->
                params.put("invoiceNumber", origRrn)
                params.put("merchantId", merchantId)
            }
        }
    }

    /**
     * Выполняет операцию в отдельном потоке; любая ошибка возвращается
     * в call как неуспешный результат с noResponse = true.
     */
    private fun runInBackground(call: PluginCall, block: () -> Unit) {
        // Socket calls block for up to two minutes, so they run off the calling thread.
        Thread {
            try {
                block()
            } catch (e: SocketTimeoutException) {
                resolveError(call, "Таймаут очікування відповіді термінала", noResponse = true)
            } catch (t: Throwable) {
                // Other failures, such as a refused connection or a failed PingDevice, are
                // likewise reported with noResponse true.
                resolveError(call, t.message ?: t.javaClass.simpleName, noResponse = true)
            }
        }.start()
    }

    /**
     * Полный цикл одной операции: подключение, рукопожатие, отправка запроса
     * и ожидание итогового ответа с извещением о ходе через terminalProgress.
     */
    private fun runOperation(
        call: PluginCall,
        ip: String,
        port: Int,
        method: String,
        buildParams: (JSONObject) -> Unit,
    ) {
        // Steps run connecting, sending, waitingCard (repeated with the terminal's text for each
        // deviceBusy) and received; use closes the socket on every path.
        notifyProgress("connecting")
        Socket().use { socket ->
            socket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
            socket.tcpNoDelay = true
            val output = socket.getOutputStream()
            val input = socket.getInputStream()

            doHandshake(socket, output, input)

            val params = JSONObject().also(buildParams)
            val request = buildEnvelope(method, params)
            notifyProgress("sending")
            // Set only after the handshake, so ping and identify replies get 5 s while the wait
            // for the customer gets 120 s.
            socket.soTimeout = OPERATION_TIMEOUT_MS
            sendFrame(output, request)
            notifyProgress("waitingCard")

            val final = readFinalResponse(input) { msgText -> notifyProgress("waitingCard", msgText) }
            notifyProgress("received")
            // Resolved whether the terminal reported success or an error; toJSObject picks the
            // fields by success.
            call.resolve(parseTerminalResponse(final).toJSObject())
        }
    }

    private fun doHandshake(socket: Socket, out: OutputStream, input: InputStream) {
        socket.soTimeout = CONNECT_TIMEOUT_MS
        sendFrame(out, buildEnvelope("PingDevice", JSONObject()), true)
        val pingResp = readFinalResponse(input) {}
        // Compared case-insensitively; a reply of another method, or one with error set, aborts
        // before the request is sent.
        if (!pingResp.optString("method").equals("PingDevice", true)) {
            throw IOException("Термінал не відповів на PingDevice")
        }
        if (pingResp.optBoolean("error", false)) {
            throw IOException("PingDevice: ${pingResp.optString("errorDescription", "помилка")}")
        }

        val identParams = JSONObject().put("msgType", "identify")
        sendFrame(out, buildEnvelope("ServiceMessage", identParams))
        // Ответ на identify читаем, но не проверяем
        readFinalResponse(input) {}
    }

    /**
     * Читает кадры до первого ответа, не являющегося ServiceMessage с msgType=deviceBusy;
     * о каждом deviceBusy сообщает через onBusy.
     */
    private fun readFinalResponse(input: InputStream, onBusy: (String?) -> Unit): JSONObject {
        while (true) {
            val json = readFrame(input)
            // A blank frame throws instead of being parsed.
            if (json.isBlank()) throw IOException("порожній фрейм від термінала")
            val obj = JSONObject(json)
            // Only deviceBusy service messages are skipped; any other reply, including other
            // ServiceMessages, is final. Example: busy, busy, then a Purchase reply gives two
            // onBusy calls and returns the Purchase object.
            if (!obj.optString("method").equals("ServiceMessage", true)) return obj
            val params = obj.optJSONObject("params")
            val msgType = params?.optString("msgType") ?: ""
            if (msgType.equals("deviceBusy", true)) {
                onBusy(params?.optString("msgText"))
                continue
            }
            return obj
        }
    }

    /**
     * Failure carries only error and noResponse, success only the payment fields.
     */
    private fun TerminalResult.toJSObject(): JSObject {
        val o = JSObject()
        o.put("success", success)
        if (!success) {
            o.put("error", error ?: "Невідома помилка термінала")
            o.put("noResponse", noResponse)
        } else {
            o.put("amount", amount)
            o.put("cardMask", cardMask)
            o.put("paymentSystem", paymentSystem)
            o.put("bankName", bankName)
            o.put("authCode", authCode)
            o.put("rrn", rrn)
            o.put("terminalId", terminalId)
            o.put("merchantId", merchantId)
            o.put("receiptText", receiptText)
        }
        return o
    }

    /** Событие terminalProgress с текущим шагом операции. */
    private fun notifyProgress(step: String, message: String? = null) {
        val o = JSObject()
        o.put("step", step)
        if (message != null) o.put("message", message)
        notifyListeners("terminalProgress", o)
    }

    /**
     * Errors are resolved, not rejected, so the web side gets the same result shape as a failed
     * terminal reply.
     */
    private fun resolveError(call: PluginCall, message: String?, noResponse: Boolean = false) {
        val r = TerminalResult(
            success = false, error = message ?: "Невідома помилка термінала",
            noResponse = noResponse,
        )
        call.resolve(r.toJSObject())
    }
}
