/*
 * Simulates the USB host side for Robolectric tests. UsbHost registers a fake device with the
 * shadow UsbManager, then answers the app's permission request by broadcasting the result once the
 * app's receiver is registered. ShadowUsbWire stands in for UsbDeviceConnection. Each OUT bulk
 * transfer is recorded in sent and passed to respond, and any reply is queued in incoming for
 * later IN transfers. The companion state is shared by every connection and thread, so tests call
 * reset between runs and set respond before the app writes.
 */
package ua.galvonia.pos

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The system's USB host as the tests play it: attached devices and the user's permission answers. */
object UsbHost {
    /**
     * A getter rather than a stored value, so the object, which outlives one test, asks
     * RuntimeEnvironment for the current application on each use.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val manager get() = context.getSystemService(UsbManager::class.java)

    /** Attaches a device whose one interface, of [interfaceClass], has a bulk IN and a bulk OUT endpoint. */
    fun attach(interfaceClass: Int, permitted: Boolean): UsbDevice {
        val usbInterface = UsbInterface(0, 0, "data", interfaceClass, 0, 0)
        // Address 0x81 has the USB direction bit set, so the first endpoint is bulk IN and 0x02 is
        // bulk OUT. Both have 64-byte packets.
        usbInterface.setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        ))
        val configuration = UsbConfiguration(1, "config", 0, 50).apply { setInterfaces(arrayOf(usbInterface)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, 0x7523, 0, 0, 0, "Acme", "POS device", "1.0",
            arrayOf(configuration), "1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "1"
            })
        // permitted decides whether the shadow manager already reports permission for this device.
        shadowOf(manager).addOrUpdateUsbDevice(device, permitted)
        return device
    }

    /** Once the app asks (its receiver for [action] is registered), answers as the user does. */
    fun answerPermission(action: String, device: UsbDevice, granted: Boolean) {
        // takeIf turns false into null, so the lambda yields a value only once a receiver for the
        // action exists. A broadcast sent before that would reach no receiver.
        AppHost.await { shadowOf(context as android.app.Application).registeredReceivers.any { it.intentFilter.hasAction(action) }.takeIf { it } }
        // Permission is granted before the broadcast, so a permission check made in the receiver
        // already sees it.
        if (granted) manager.grantPermission(device)
        context.sendBroadcast(Intent(action).setPackage(context.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }
}

/** The device's end of a USB connection: keeps what the app sends and answers it through [respond]. */
@Implements(UsbDeviceConnection::class)
class ShadowUsbWire : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            // The copy holds only the first length bytes, and the app reusing its buffer later
            // leaves the record unchanged.
            val data = buffer.copyOf(length)
            synchronized(sent) { sent.write(data) }
            // A null reply queues nothing, so the next IN read waits out its timeout.
            respond(data)?.let { incoming.put(it) }
            return length
        }
        // Returns -1 when nothing is queued within timeout milliseconds.
        val chunk = incoming.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        val n = minOf(length, chunk.size)
        chunk.copyInto(buffer, 0, 0, n)
        // Example: a 10-byte chunk read with length 4 returns 4 and puts the other 6 back at the
        // head, keeping byte order.
        if (n < chunk.size) incoming.putFirst(chunk.copyOfRange(n, chunk.size))
        return n
    }

    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        // Keeps only request, value and a copy of length bytes. A null buffer stays null.
        controls.add(Control(request, value, buffer?.copyOf(length)))
        return length
    }

    @Implementation
    fun close() {
        closes.incrementAndGet()
    }

    /** A control request the app made. */
    data class Control(val request: Int, val value: Int, val data: ByteArray?)

    companion object {
        val sent = ByteArrayOutputStream()
        val incoming = LinkedBlockingDeque<ByteArray>()
        val controls = CopyOnWriteArrayList<Control>()
        val closes = AtomicInteger()
        /**
         * Volatile because the test thread sets it while the app's threads call bulkTransfer.
         */
        @Volatile var respond: (ByteArray) -> ByteArray? = { null }

        /** Robolectric doesn't reset custom shadows' state between tests. */
        fun reset() {
            synchronized(sent) { sent.reset() }
            incoming.clear()
            controls.clear()
            closes.set(0)
            respond = { null }
        }

        /**
         * A copy of every OUT byte since the last reset, in order.
         */
        fun sentBytes(): ByteArray = synchronized(sent) { sent.toByteArray() }
    }
}
