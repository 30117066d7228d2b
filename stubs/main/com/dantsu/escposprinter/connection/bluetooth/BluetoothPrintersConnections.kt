// Stand-in for the ESC/POS printer library that no registry here serves, written from
// PrinterPlugin's calls.
package com.dantsu.escposprinter.connection.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.dantsu.escposprinter.connection.DeviceConnection
import java.util.UUID

/** The Serial Port Profile UUID that Bluetooth receipt printers listen on. */
private val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/** A paired Bluetooth [device] reached over an RFCOMM socket to its serial port. */
class BluetoothConnection(val device: BluetoothDevice) : DeviceConnection() {
    @Suppress("MissingPermission")
    override fun connect(): BluetoothConnection {
        val s = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
        socket = s
        s.connect()
        stream = s.outputStream
        return this
    }
}

/** Finds the Bluetooth printer to print on. */
object BluetoothPrintersConnections {
    /** The first bonded device of the default adapter, or null when there is none. */
    @JvmStatic
    @Suppress("DEPRECATION", "MissingPermission")
    fun selectFirstPaired(): BluetoothConnection? =
        BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.firstOrNull()?.let(::BluetoothConnection)
}
