/*
 * Project service that opens and ends the host's join link. createJoinLink asks the lobby session
 * manager to create a session and registers it to get a LifetimeDefinition. It stores that
 * definition and only then starts listening for guests on its lifetime. terminateExistingJoinLink
 * records the reasons, terminates the stored definition and forgets it. Both fields are volatile
 * because threads other than the writer read them, as the tests do when they poll
 * terminationReasons.
 */
package com.intellij.cwm.plugin.join

import com.intellij.cwm.connection.backend.RdServerLobbySessionManager
import com.intellij.cwm.connection.backend.join.SessionData
import com.intellij.cwm.connection.lobby.LobbyServerClient
import com.intellij.cwm.connection.lobby.LobbyServerSession
import com.intellij.cwm.plugin.common.connection.CodeWithMeSessionTerminationReasonsData
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.base.SelfSignedCertificate.SelfSignedCertificateData
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.TurnClient
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class BackendJoinLinkManager(private val project: Project) {
  companion object {
    fun getInstance(project: Project): BackendJoinLinkManager = project.getService(BackendJoinLinkManager::class.java)
  }

  @Volatile
  private var existingJoinLink: LifetimeDefinition? = null

  /** Why the last join link ended, for the host UI to show. */
  @Volatile
  var terminationReasons: CodeWithMeSessionTerminationReasonsData? = null
    private set

  fun createJoinLink(lobbyClient: LobbyServerClient,
                     sessionData: SessionData,
                     hostCertificate: SelfSignedCertificateData,
                     hostPeer2PeerDatagramSocketWrapper: IDatagramSocketWrapper?,
                     turnClient: TurnClient?): LobbyServerSession {
    val sessionManager = RdServerLobbySessionManager.getInstance(project)
    val session = sessionManager.createSession(lobbyClient, lobbyClient.serverInfo(), sessionData, hostCertificate)
    val joinLink = sessionManager.registerSession(lobbyClient, session.sessionId, session.sessionUpdateToken,
                                                  session.heartbeatIntervalMs, session.onPremiseLobby)
    // Stored before listening starts, so the link can still be ended if starting the listener
    // fails.
    existingJoinLink = joinLink
    sessionManager.listenForConnectedClients(lobbyClient, joinLink.lifetime, session.listenForClientConnectionEndpoint,
                                             hostPeer2PeerDatagramSocketWrapper, turnClient, session.sessionUpdateToken,
                                             hostCertificate)
    return session
  }

  fun terminateExistingJoinLink(reasons: CodeWithMeSessionTerminationReasonsData) {
    // Set before terminating, so code that reacts to the lifetime's end, and anyone polling,
    // already sees why it ended.
    terminationReasons = reasons
    existingJoinLink?.terminate()
    // A second call then only updates the reasons.
    existingJoinLink = null
  }
}
