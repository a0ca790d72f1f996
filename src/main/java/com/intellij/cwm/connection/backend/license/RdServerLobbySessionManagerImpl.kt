package com.intellij.cwm.connection.backend.license

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.network.turn.TurnClient

import java.net.InetSocketAddress

private val logger: Logger = logger<RdServerLobbySessionManagerImpl>()

private suspend fun turnConnectionAction(
  turnClient: TurnClient,
  clientAddress: InetSocketAddress,
) {
  // A failed permission is only logged, never rethrown, so every Throwable stops here and the
  // caller continues.
  try {
    turnClient.createPermission(clientAddress)
  }
  catch (th: Throwable) {
    logger.warn("TURN Create Permission operation failed with error: ${th.message}", th)
  }
}
