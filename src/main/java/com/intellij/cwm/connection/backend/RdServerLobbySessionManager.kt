/*
 * Contract of the project-level service that puts a host's session on the lobby and keeps it
 * alive. BackendJoinLinkManager calls createSession first. It then calls registerSession with the
 * returned id, token, heartbeat interval and on-premises flag. Last it calls
 * listenForConnectedClients on the lifetime that registerSession gives, so terminating that
 * definition also ends the listening.
 */
package com.intellij.cwm.connection.backend

import com.intellij.cwm.connection.backend.join.SessionData
import com.intellij.cwm.connection.lobby.LobbyServerClient
import com.intellij.cwm.connection.lobby.LobbyServerSession
import com.intellij.cwm.plugin.common.connection.GuestTerminationReasonsData
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.base.SelfSignedCertificate.SelfSignedCertificateData
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.TurnClient
import com.jetbrains.codeWithMe.lobby.ServerInfoResponse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.URI

interface RdServerLobbySessionManager {
  companion object {
    fun getInstance(project: Project): RdServerLobbySessionManager =
      project.getService(RdServerLobbySessionManager::class.java)
  }

  /**
   * The returned definition is what the join link manager stores and terminates to end the
   * session.
   */
  fun registerSession(lobbyClient: LobbyServerClient,
                      sessionId: String,
                      sessionUpdateToken: String,
                      heartbeatIntervalMs: Int?,
                      onPremiseLobby: Boolean): LifetimeDefinition

  fun createSession(lobbyClient: LobbyServerClient,
                    serverInfo: ServerInfoResponse,
                    sessionData: SessionData,
                    hostCertificate: SelfSignedCertificateData): LobbyServerSession

  fun listenForConnectedClients(lobbyClient: LobbyServerClient,
                                lifetime: Lifetime,
                                listenForClientConnectionEndpoint: URI,
                                hostPeer2PeerDatagramSocketWrapper: IDatagramSocketWrapper?,
                                turnClient: TurnClient?,
                                sessionUpdateToken: String?,
                                hostCertificate: SelfSignedCertificateData)

  /**
   * Tests expect true once three users are in UserManager without a valid license, and false on an
   * on-premises lobby.
   */
  fun isAtConcurrentGuestLimit(project: Project): Boolean

  /**
   * Tests expect this to remove that client's entry and log the reason through
   * CwmConnectionManagerHolder.
   */
  fun disconnectClient(session: ClientSession, reason: GuestTerminationReasonsData)
}
