// Stand-in for the ESC/POS printer library that no registry here serves, written from
// PrinterPlugin's calls.
package com.dantsu.escposprinter.connection.usb

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.dantsu.escposprinter.connection.DeviceConnection
import java.io.IOException

/** Timeout of one bulk transfer, in milliseconds. */
private const val USB_TIMEOUT_MS = 5000

/** The device's first printer-class interface, or null when it has none. */
private fun printerInterface(device: UsbDevice): UsbInterface? =
    (0 until device.interfaceCount).map(device::getInterface)
        .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }

/** A USB printer [device], written to through its printer interface's bulk OUT endpoint. */
class UsbConnection(private val usbManager: UsbManager, val device: UsbDevice) : DeviceConnection() {
    private var connection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var endpoint: UsbEndpoint? = null

    override fun connect(): UsbConnection {
        if (connection != null) return this
        val iface = printerInterface(device) ?: throw IOException("USB device has no printer interface")
        val out = (0 until iface.endpointCount).map(iface::getEndpoint).firstOrNull {
            it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT
        } ?: throw IOException("USB printer has no bulk OUT endpoint")
        val conn = usbManager.openDevice(device) ?: throw IOException("Cannot open the USB printer")
        if (!conn.claimInterface(iface, true)) {
            conn.close()
            throw IOException("Cannot claim the USB printer interface")
        }
        connection = conn
        usbInterface = iface
        endpoint = out
        return this
    }

    override fun write(bytes: ByteArray) {
        val conn = connection ?: throw IOException("Printer is not connected")
        if (conn.bulkTransfer(endpoint, bytes, bytes.size, USB_TIMEOUT_MS) != bytes.size) throw IOException("USB write failed")
    }

    override fun disconnect() {
        connection?.let { conn ->
            usbInterface?.let(conn::releaseInterface)
            conn.close()
        }
        connection = null
        usbInterface = null
        endpoint = null
    }
}

/** Finds the USB printer to print on. */
object UsbPrintersConnections {
    /** The first attached device with a printer-class interface, or null when there is none. */
    @JvmStatic
    fun selectFirstConnected(context: Context): UsbConnection? {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return null
        val device = usbManager.deviceList.values.firstOrNull { printerInterface(it) != null }
        return device?.let { UsbConnection(usbManager, it) }
    }
}
