// Stand-in for the ESC/POS printer library that no registry here serves, written from
// PrinterPlugin's calls.
package com.dantsu.escposprinter.connection.usb

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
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

/**
 * A USB printer [device] (one with a printer-class interface), written to through that interface's
 * bulk OUT endpoint.
 */
class UsbConnection(private val usbManager: UsbManager, val device: UsbDevice) : DeviceConnection() {
    private val usbInterface = printerInterface(device)!!
    private var connection: UsbDeviceConnection? = null

    override fun connect(): UsbConnection {
        val conn = usbManager.openDevice(device) ?: throw IOException("Cannot open the USB printer")
        connection = conn
        if (!conn.claimInterface(usbInterface, true)) throw IOException("Cannot claim the USB printer interface")
        return this
    }

    override fun write(bytes: ByteArray) {
        val conn = connection ?: throw IOException("Printer is not connected")
        val out = (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint).firstOrNull {
            it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT
        } ?: throw IOException("USB printer has no bulk OUT endpoint")
        if (conn.bulkTransfer(out, bytes, bytes.size, USB_TIMEOUT_MS) != bytes.size) throw IOException("USB write failed")
    }

    override fun disconnect() {
        connection?.let { conn ->
            conn.releaseInterface(usbInterface)
            conn.close()
        }
        connection = null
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
