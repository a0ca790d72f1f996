// Stand-in for the IDE host: the example that plays the IDE's part. It opens a project, runs the
// plugin's action, starts a join link on an in-memory lobby, lets a guest join over UDP on this
// machine, and prints what each step gave.
package com.intellij.idea

import com.intellij.cwm.connection.backend.RdServerLobbySessionManager
import com.intellij.cwm.connection.backend.join.SessionData
import com.intellij.cwm.connection.lobby.LobbyServerClient
import com.intellij.cwm.plugin.common.connection.CwmConnectionStatusService
import com.intellij.cwm.plugin.common.connection.GuestTerminationReasonsData
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.base.SelfSignedCertificate.SelfSignedCertificateData
import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.TurnClient
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CountDownLatch

/**
 * Unlike the IDE's own Main, whose main starts the IDE, this main runs one scripted pass over the
 * plugin and prints what each step gives.
 */
fun main() {
  val project = Project("demo-project")

  val action = ActionManager.getAction("CWM.OpenLicenseSettings")!!
  val event = AnActionEvent(Presentation())
  action.update(event)
  println("action visible: ${event.presentation.isEnabledAndVisible}")
  if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
  println("dialogs shown: ${Messages.shown}")

  val lobbyFeatures = listOf("ProjectNames", "UserNames", "Peer2PeerQuic", "DirectTcp", "TurnRelayQuic", "NewUi", "FutureFeature")
  val lobby = LobbyServerClient("https://lobby.localhost/api", lobbyFeatures, false, 500)
  val loopback = InetAddress.getByName("127.0.0.1")
  val hostSocket = DatagramSocket(0, loopback)
  val guestSocket = DatagramSocket(0, loopback).apply { soTimeout = 5000 }
  val turnClient = TurnClient()
  val joinLinks = BackendJoinLinkManager.getInstance(project)
  val sessionData = SessionData(null, null, true, "quic://127.0.0.1:${hostSocket.localPort}", 5990, false, "turn-allocation", null)
  val session = joinLinks.createJoinLink(lobby, sessionData, SelfSignedCertificateData("AB:CD:EF"),
                                         DatagramSocketWrapper(hostSocket), turnClient)
  with(lobby.requests.single()) {
    println("lobby got: build $hostBuildNumber, fingerprint $hostCertificateFingerprint, platform $hostPlatform, " +
            "project '${projectName.value}', user '${userName.value}', tcp ${directTcpEndpoints.map { it.value }}, " +
            "p2p ${hostPeer2PeerQuicEndpoint?.value}, features ${enabledFeatures.sorted()}, new UI $isNewUIEnabled")
  }
  val status = CwmConnectionStatusService.getInstance()
  println("status ${status.sessionStatus.value}, free time left ${status.freeSessionRemainingTimeMs.value} ms")

  lobby.join(session.sessionId, "guest-1", "quic://127.0.0.1:${guestSocket.localPort}")
  val packet = DatagramPacket(ByteArray(16), 16)
  guestSocket.receive(packet)
  println("guest got ${packet.data.copyOf(packet.length).toList()} from port ${packet.port}, TURN permissions ${turnClient.permissions}")

  val manager = RdServerLobbySessionManager.getInstance(project)
  val users = UserManager.getInstance(project).users
  for (clientId in listOf("host", "guest-1", "guest-2")) {
    users[clientId] = ClientSession(clientId)
    println("${users.size} users, at the guest limit: ${manager.isAtConcurrentGuestLimit(project)}")
  }

  manager.disconnectClient(users.getValue("guest-2"), GuestTerminationReasonsData("Removed by the host"))
  println("users after disconnecting guest-2: ${users.keys.sorted()}")

  lobby.fail(session.sessionId, 402, "The lobby refuses this session: no license")
  while (joinLinks.terminationReasons == null) Thread.sleep(100)
  CountDownLatch(1).also { Application.invokeLater({ it.countDown() }, ModalityState.nonModal()) }.await()
  println("after a 402: ${joinLinks.terminationReasons}, status ${status.sessionStatus.value}, last dialog '${Messages.shown.last()}'")

  project.close()
  hostSocket.close()
  guestSocket.close()
}
