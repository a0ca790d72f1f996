// Stand-in for the IDE host's network layer: the host's UDP socket.
package com.intellij.platform.split.connection.network

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

interface IDatagramSocketWrapper {
  fun send(data: ByteArray, address: InetSocketAddress)
}

class DatagramSocketWrapper(private val socket: DatagramSocket) : IDatagramSocketWrapper {
  override fun send(data: ByteArray, address: InetSocketAddress) = socket.send(DatagramPacket(data, data.size, address))
}
