// Stand-in for the ESC/POS printer library that no registry here serves, written from
// PrinterPlugin's calls.
package com.dantsu.escposprinter.connection.tcp

import com.dantsu.escposprinter.connection.DeviceConnection
import java.net.InetSocketAddress
import java.net.Socket

/** A network printer's raw socket at [host]:[port], given [timeoutSeconds] to connect. */
class TcpConnection(
    private val host: String,
    private val port: Int,
    private val timeoutSeconds: Int
) : DeviceConnection() {
    override fun connect(): TcpConnection {
        val s = Socket()
        socket = s
        s.connect(InetSocketAddress(host, port), timeoutSeconds * 1000)
        stream = s.getOutputStream()
        return this
    }
}
