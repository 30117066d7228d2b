// Stand-in for the USB serial library that no registry here serves, written from ScalePlugin's
// calls: CDC-ACM style serial ports over Android's USB host API (line coding and control lines by
// CDC class requests, data by bulk transfers).
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.IOException

private const val CDC_REQUEST_TYPE = 0x21
private const val SET_LINE_CODING = 0x20
private const val SET_CONTROL_LINE_STATE = 0x22
private const val CONTROL_TIMEOUT_MS = 5000

/** Finds a serial driver for each attached device that has a bulk IN and a bulk OUT endpoint. */
class UsbSerialProber {
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.mapNotNull { device ->
            (0 until device.interfaceCount).map(device::getInterface)
                .firstOrNull { bulkEndpoint(it, UsbConstants.USB_DIR_IN) != null && bulkEndpoint(it, UsbConstants.USB_DIR_OUT) != null }
                ?.let { UsbSerialDriver(device, it) }
        }

    companion object {
        fun getDefaultProber() = UsbSerialProber()
    }
}

/** A serial adapter: its device and its one port. */
class UsbSerialDriver(val device: UsbDevice, dataInterface: UsbInterface) {
    val ports = listOf(UsbSerialPort(dataInterface))
}

/** One serial port of a CDC-ACM device; its control interface is interface 0. */
class UsbSerialPort(private val dataInterface: UsbInterface) {
    private var connection: UsbDeviceConnection? = null
    private val readEndpoint = bulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN)!!
    private val writeEndpoint = bulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT)!!

    var dtr = false
        set(value) {
            field = value
            setControlLines()
        }
    var rts = false
        set(value) {
            field = value
            setControlLines()
        }

    fun open(connection: UsbDeviceConnection) {
        if (!connection.claimInterface(dataInterface, true)) throw IOException("Could not claim data interface")
        this.connection = connection
    }

    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        if (stopBits != STOPBITS_1) throw UnsupportedOperationException("Unsupported stop bits: $stopBits")
        // CDC line coding: dwDTERate (little endian), bCharFormat (0: 1 stop bit), bParityType, bDataBits
        val lineCoding = byteArrayOf(
            baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
            0, parity.toByte(), dataBits.toByte()
        )
        control(SET_LINE_CODING, 0, lineCoding)
    }

    fun write(src: ByteArray, timeoutMs: Int) {
        if (openConnection().bulkTransfer(writeEndpoint, src, src.size, timeoutMs) < 0) {
            throw IOException("Error writing ${src.size} bytes")
        }
    }

    /** Reads what came within [timeoutMs]: 0 when nothing did. */
    fun read(dest: ByteArray, timeoutMs: Int): Int =
        openConnection().bulkTransfer(readEndpoint, dest, dest.size, timeoutMs).coerceAtLeast(0)

    fun close() {
        val c = openConnection()
        connection = null
        c.releaseInterface(dataInterface)
        c.close()
    }

    private fun setControlLines() = control(SET_CONTROL_LINE_STATE, (if (dtr) 1 else 0) or (if (rts) 2 else 0), null)

    private fun control(request: Int, value: Int, data: ByteArray?) {
        val length = data?.size ?: 0
        if (openConnection().controlTransfer(CDC_REQUEST_TYPE, request, value, 0, data, length, CONTROL_TIMEOUT_MS) < 0) {
            throw IOException("Control transfer $request failed")
        }
    }

    private fun openConnection() = connection ?: throw IOException("Port not open")

    companion object {
        const val PARITY_NONE = 0
        const val PARITY_EVEN = 2
        const val STOPBITS_1 = 1
    }
}

private fun bulkEndpoint(usbInterface: UsbInterface, direction: Int): UsbEndpoint? =
    (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint)
        .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direction }
