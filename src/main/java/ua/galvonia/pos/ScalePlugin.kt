package ua.galvonia.pos

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

// USB scale permission broadcast action (must match the receiver registration).
private const val ACTION_SCALE_USB_PERMISSION = "ua.galvonia.pos.SCALE_USB_PERMISSION"
private const val POLL_INTERVAL_MS = 450L
private const val POLL_TIMEOUT_MS = 8_000L
private const val USB_READ_DEADLINE_MS = 3_000L
/**
 * With a window of one, the first error-free reading that carries a weight already counts as
 * stable, because max minus min of a single value is 0.
 */
private const val STABLE_COUNT = 1
private const val STABLE_TOLERANCE_KG = 0.005
private const val DRAIN_READ_TIMEOUT_MS = 20
private const val METTLER_SETTLE_MS = 25L
private const val BTA_SETTLE_MS = 100L
private const val BTA_MAX_RETRIES = 5

/**
 * Native scale reader (Capacitor plugin).
 *
 * Two connection modes, selected by the `protocol` argument:
 *   - USB serial through the first USB serial adapter found; protocol is one of
 *     'cas' (Cas ER/ER-Jr), 'mettler' (Mettler Toledo SICS) or 'bta' (BTA-LP).
 *   - 'network': one request/response over TCP to the given `host` and `port`.
 *
 * Stability: keep reading frames until the weight is stable across STABLE_COUNT
 * consecutive polls or POLL_TIMEOUT_MS elapses.
 */
@CapacitorPlugin(name = "ScalePlugin")
class ScalePlugin : Plugin() {

    @PluginMethod
    fun readWeight(call: PluginCall) {
        val protocol = call.getString("protocol")
        if (protocol.isNullOrBlank()) {
            // A missing protocol is the only case that rejects the call; every later failure
            // resolves with success=false through resolveError.
            call.reject("Немає поля protocol")
            return
        }

        if (protocol == "network") {
            val host = call.getString("host")
            val port = call.getInt("port")
            if (host.isNullOrBlank() || port == null) {
                resolveError(call, "Не вказано адресу мережевих ваг")
                return
            }
            // Polling blocks for up to POLL_TIMEOUT_MS plus the current read, so it runs on its
            // own thread and reports its result through the call.
            Thread {
                try {
                    pollLoop(call) { readOneNetworkFrame(host, port) }
                } catch (e: Throwable) {
                    resolveError(call, e.message ?: e.javaClass.simpleName)
                }
            }.start()
            return
        }

        Thread {
            try {
                readUsbWeight(protocol, call)
            } catch (e: Throwable) {
                resolveError(call, e.message ?: e.javaClass.simpleName)
            }
        }.start()
    }

    private fun readUsbWeight(protocol: String, call: PluginCall) {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
        val driver = usbManager?.let {
            UsbSerialProber.getDefaultProber().findAllDrivers(it).firstOrNull()
        }
        if (usbManager == null || driver == null) {
            resolveError(call, "Ваги не знайдено — перевірте USB-перехідник")
            return
        }

        if (usbManager.hasPermission(driver.device)) {
            Thread {
                try {
                    pollUsbScale(usbManager, driver, protocol, call)
                } catch (e: Throwable) {
                    resolveError(call, e.message ?: e.javaClass.simpleName)
                }
            }.start()
            return
        }

        // No permission yet: request it via a receiver, then poll on a worker
        // thread once the answer arrives.
        val permissionIntent = PendingIntent.getBroadcast(
            context, 0,
            Intent(ACTION_SCALE_USB_PERMISSION).setPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                try {
                    // The receiver was registered on the plugin context, so it is removed there.
                    // Removing it first means only one permission answer is handled per request.
                    context.unregisterReceiver(this)
                } catch (_: Throwable) {
                    // ignore: already unregistered
                }
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                // onReceive runs on the main thread, and polling sleeps and blocks, so the work
                // moves to a worker thread.
                Thread {
                    try {
                        if (granted) {
                            pollUsbScale(usbManager, driver, protocol, call)
                        } else {
                            resolveError(call, "Дозвіл на USB-пристрій відхилено")
                        }
                    } catch (e: Throwable) {
                        resolveError(call, e.message ?: e.javaClass.simpleName)
                    }
                }.start()
            }
        }
        // The receiver must be registered before requestPermission. Otherwise the answer could
        // arrive with nothing listening. The PendingIntent is mutable so the system can add
        // EXTRA_PERMISSION_GRANTED to it.
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(ACTION_SCALE_USB_PERMISSION),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        usbManager.requestPermission(driver.device, permissionIntent)
    }

    private fun pollUsbScale(
        manager: UsbManager,
        driver: UsbSerialDriver,
        protocol: String,
        call: PluginCall
    ) {
        // This is null when the device cannot be opened, for example after it was unplugged.
        val connection = manager.openDevice(driver.device)
        if (connection == null) {
            resolveError(call, "Не вдалось відкрити USB-пристрій")
            return
        }
        val port = driver.ports[0]
        try {
            // Only "cas" uses 9600 baud with no parity. "mettler", "bta" and any other value use
            // 4800 baud, 8 data bits, even parity and 1 stop bit.
            val baud = if (protocol == "cas") 9600 else 4800
            // CAS ER/ER-Jr uses no parity; the other protocols use even parity.
            val parity = when (protocol) {
                "cas" -> UsbSerialPort.PARITY_NONE
                else -> UsbSerialPort.PARITY_EVEN
            }
            port.open(connection)
            port.setParameters(baud, 8, UsbSerialPort.STOPBITS_1, parity)
            // BTA: DTR/RTS held low.
            if (protocol == "bta") {
                // DTR and RTS can only be set on an open port, so this comes after open().
                port.dtr = false
                port.rts = false
            }
            pollLoop(call) { hardDeadline -> readOneUsbFrame(port, protocol, hardDeadline) }
        } finally {
            try {
                port.close()
            } catch (_: Throwable) {
                // ignore
            }
        }
    }

    /** Read one USB serial sample, interactively requesting it where the protocol needs. */
    private fun readOneUsbFrame(
        port: UsbSerialPort,
        protocol: String,
        hardDeadline: Long
    ): ScaleReading {
        // An unknown protocol yields an error reading rather than an exception. pollLoop then
        // keeps retrying until POLL_TIMEOUT_MS ends and resolves with this message.
        return when (protocol) {
            "cas" -> readCasFrame(port)
            "mettler" -> decodeMettlerFrame(
                requestFrame(port, METTLER_FRAME_LEN, METTLER_SETTLE_MS, hardDeadline)
            )
            "bta" -> readBtaFrameWithRetry(port, hardDeadline)
            else -> ScaleReading(null, "невідомий протокол ваги")
        }
    }

    /**
     * Cas ER/ER-Jr serial handshake (fully interactive):
     *   1. host sends ENQ (0x05) → scale must answer ACK (0x06), else not ready
     *   2. host sends DC1 (0x11) → scale replies with one 16-byte weight block
     *   3. read the block with a single timed read and parse it.
     */
    private fun readCasFrame(port: UsbSerialPort): ScaleReading {
        port.write(byteArrayOf(0x05), 1000) // ENQ — request handshake
        val ack = ByteArray(1)
        // The CAS path does not check hardDeadline. One poll can take about 3 s of read timeouts
        // (1.5 s + 1.5 s), so a poll started near the end can run past the 8 s limit.
        val ackLen = port.read(ack, /* timeoutMs = */ 1500)
        if (ackLen < 1 || ack[0] != 0x06.toByte()) {
            return ScaleReading(null, "ваги не готові")
        }
        port.write(byteArrayOf(0x11), 1000) // DC1 — request one weight block
        val frame = ByteArray(16)
        val frameLen = port.read(frame, 1500)
        // A short reply is trimmed to the bytes that actually arrived. A timeout gives the decoder
        // an empty array.
        return decodeCasFrame(frame.copyOfRange(0, frameLen))
    }

    /**
     * BTA-LP: request an 18-byte frame, retrying up to BTA_MAX_RETRIES times until
     * one decodes without error or [hardDeadline] passes.
     */
    private fun readBtaFrameWithRetry(port: UsbSerialPort, hardDeadline: Long): ScaleReading {
        var lastError: ScaleReading? = null
        repeat(BTA_MAX_RETRIES) {
            if (System.currentTimeMillis() >= hardDeadline) {
                return lastError ?: ScaleReading(null, "ваги не відповіли — перевірте з'єднання")
            }
            val response = requestFrame(
                port,
                expectedLen = BTA_FRAME_LEN,
                settleMs = BTA_SETTLE_MS,
                hardDeadline = hardDeadline
            )
            // An empty response leaves lastError unchanged. If no attempt decodes at all, the
            // result is the generic "no reply" error.
            if (response.isNotEmpty()) {
                val reading = decodeBtaFrame(response)
                if (reading.error == null) return reading
                lastError = reading
            }
            // Pause before the next request.
            if (System.currentTimeMillis() >= hardDeadline) {
                return lastError ?: ScaleReading(null, "ваги не відповіли — перевірте з'єднання")
            }
            Thread.sleep(BTA_SETTLE_MS)
        }
        return lastError ?: ScaleReading(null, "ваги не відповіли — перевірте з'єднання")
    }

    /**
     * Flush stale bytes, send the weight request, wait [settleMs], then
     * accumulate until [expectedLen] bytes are collected or [hardDeadline].
     */
    private fun requestFrame(
        port: UsbSerialPort,
        expectedLen: Int,
        settleMs: Long,
        hardDeadline: Long
    ): ByteArray {
        // Leftover bytes from an earlier exchange would otherwise be read as the start of this
        // response.
        drainStaleBytes(port)
        port.write(SCALE_REQUEST_FRAME, 1000)
        Thread.sleep(settleMs)
        return readAccumulating(port, expectedLen, hardDeadline)
    }

    /** Discard any bytes pending from the previous exchange. */
    private fun drainStaleBytes(port: UsbSerialPort) {
        val scratch = ByteArray(64)
        // The loop stops at the first 20 ms read that returns nothing or throws.
        do {
            val n = try {
                port.read(scratch, DRAIN_READ_TIMEOUT_MS)
            } catch (_: Throwable) {
                0
            }
        } while (n > 0)
    }

    /**
     * Read into a [expectedLen]-byte buffer in repeated slices until full or
     * the earlier of USB_READ_DEADLINE_MS and [hardDeadline].
     */
    private fun readAccumulating(port: UsbSerialPort, expectedLen: Int, hardDeadline: Long): ByteArray {
        val buf = ByteArray(expectedLen)
        val chunk = ByteArray(expectedLen)
        var offset = 0
        // The read window is at most 3 s and never extends past the poll deadline. For example,
        // with 2 s left overall the window is 2 s.
        val deadline = minOf(hardDeadline, System.currentTimeMillis() + USB_READ_DEADLINE_MS)
        while (offset < expectedLen && System.currentTimeMillis() < deadline) {
            // Each slice can block for up to 200 ms, so the loop may end up to that long after the
            // deadline.
            val n = port.read(chunk, 200)
            if (n > 0) {
                // Bytes beyond expectedLen are dropped. For example, with 10 of 18 bytes already
                // held, a 12-byte read keeps 8 and discards 4.
                val take = minOf(n, expectedLen - offset)
                System.arraycopy(chunk, 0, buf, offset, take)
                offset += take
            }
        }
        // A timeout returns only the bytes received, which may be an empty array.
        return buf.copyOfRange(0, offset)
    }

    /**
     * Exchange one request/response over a fresh TCP connection per reading,
     * sending two zero bytes before the request.
     */
    private fun readOneNetworkFrame(host: String, port: Int): ScaleReading {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 5_000)
                // The timeout applies to each read. When it expires, readFully returns whatever
                // bytes were read so far.
                socket.soTimeout = 1_000
                socket.getOutputStream().write(byteArrayOf(0x00, 0x00))
                socket.getOutputStream().write(SCALE_REQUEST_FRAME)
                val buf = ByteArray(BTA_FRAME_LEN)
                val read = readFully(socket.getInputStream(), buf)
                decodeNetworkFrame(buf.copyOfRange(0, read))
            }
        } catch (_: IOException) {
            // Connect and write failures become an error reading, so every poll tries a new
            // connection. With a 5 s connect timeout, an unreachable host gets about two attempts
            // within 8 s.
            ScaleReading(null, "не вдалось з'єднатись з вагами по мережі")
        }
    }

    /** Read until [buf] is full, the stream ends, or the read times out. */
    private fun readFully(input: InputStream, buf: ByteArray): Int {
        var read = 0
        try {
            while (read < buf.size) {
                val n = input.read(buf, read, buf.size - read)
                if (n < 0) break
                read += n
            }
        } catch (_: SocketTimeoutException) {
            // take what we have
        }
        return read
    }

    /**
     * Reads weight frames until stable (within tolerance across STABLE_COUNT
     * consecutive polls) or POLL_TIMEOUT_MS elapses.
     */
    private fun pollLoop(call: PluginCall, readOnce: (hardDeadline: Long) -> ScaleReading) {
        val deadline = System.currentTimeMillis() + POLL_TIMEOUT_MS
        val recentWeights = ArrayList<Double>()
        var lastWeight: Double? = null
        var lastError: String? = null

        while (System.currentTimeMillis() < deadline) {
            val reading = readOnce(deadline)
            if (reading.error != null) {
                lastError = reading.error
                // An error breaks the run, so stability needs consecutive error-free readings.
                recentWeights.clear()
            } else if (reading.weightKg != null) {
                lastWeight = reading.weightKg
                recentWeights.add(reading.weightKg)
                if (recentWeights.size > STABLE_COUNT) recentWeights.removeAt(0)
                if (recentWeights.size == STABLE_COUNT &&
                    recentWeights.max() - recentWeights.min() <= STABLE_TOLERANCE_KG
                ) {
                    resolveWeight(call, recentWeights.last(), stabilizing = false)
                    return
                }
            }
            // The loop sleeps after error readings too, and the deadline is checked only after the
            // sleep.
            Thread.sleep(POLL_INTERVAL_MS)
        }

        // Timed out before the weight stabilised. Return the last seen weight
        // flagged stabilizing rather than silently dropping the reading.
        if (lastWeight != null) {
            // Reaching this line means no stable window formed. The newest weight is returned with
            // stabilizing=true, even if an error came after it.
            resolveWeight(call, lastWeight, stabilizing = true)
        } else {
            resolveError(call, lastError ?: "вага не стабілізувалась за 8с")
        }
    }

    private fun resolveWeight(call: PluginCall, weightKg: Double, stabilizing: Boolean) {
        val ret = JSObject()
        ret.put("success", true)
        ret.put("weightKg", weightKg)
        ret.put("stabilizing", stabilizing)
        call.resolve(ret)
    }

    /**
     * Errors resolve instead of rejecting, so JS always receives an object with success and, on
     * failure, error.
     */
    private fun resolveError(call: PluginCall, message: String?) {
        val ret = JSObject()
        ret.put("success", false)
        ret.put("error", message ?: "Невідома помилка ваг")
        call.resolve(ret)
    }
}
