// Stand-in for the IDE host's platform utilities: the application and this machine's addresses.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.application.Application
import java.net.InetAddress
import java.net.NetworkInterface

val applicationOrNull: Application? get() = Application

object NetworkUtils {
  /** The non-loopback addresses of the network interfaces that are up. */
  fun getSelfExternalAddresses(): List<InetAddress> =
    NetworkInterface.networkInterfaces().toList().filter { it.isUp && !it.isLoopback }
      .flatMap { it.inetAddresses.toList() }.filter { !it.isLoopbackAddress }
}
