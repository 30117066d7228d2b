// Stand-in for the ESC/POS printer library that no registry here serves, written from
// PrinterPlugin's calls.
package com.dantsu.escposprinter.connection

import java.io.Closeable
import java.io.IOException
import java.io.OutputStream

/**
 * A link to a printer that bytes are written to. Socket links set [socket] and [stream] in
 * [connect]; others override [write] and [disconnect].
 */
abstract class DeviceConnection {
    protected var socket: Closeable? = null
    protected var stream: OutputStream? = null

    /** Opens the link; throws when the printer cannot be reached. */
    abstract fun connect(): DeviceConnection

    /** Sends [bytes] to the printer as they are. */
    open fun write(bytes: ByteArray) {
        val out = stream ?: throw IOException("Printer is not connected")
        out.write(bytes)
        out.flush()
    }

    /** Closes the link; harmless when it is not open. */
    open fun disconnect() {
        stream = null
        socket?.close()
        socket = null
    }
}
