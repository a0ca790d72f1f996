// Stand-in for the IDE host's TURN relay client: it keeps the peer addresses it permits.
package com.intellij.platform.split.connection.network.turn

import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArraySet

class TurnClient {
  val permissions = CopyOnWriteArraySet<InetSocketAddress>()

  suspend fun createPermission(peerAddress: InetSocketAddress) {
    permissions += peerAddress
  }
}
