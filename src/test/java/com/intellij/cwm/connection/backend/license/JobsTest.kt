/*
 * End-to-end checks of the host side. Each test builds a TestHost and starts a join link against
 * the in-memory lobby. It then asserts on what the lobby received, the shared status service,
 * recorded dialogs, TURN permissions, the user map or captured log lines. TestHost.use closes the
 * host afterwards, which clears the global state these tests set.
 */
package com.intellij.cwm.connection.backend.license

import com.intellij.cwm.connection.backend.CwmConnectionManagerHolder
import com.intellij.cwm.connection.backend.join.SessionData
import com.intellij.cwm.plugin.common.connection.CwmConnectionStatusService
import com.intellij.cwm.plugin.common.connection.GuestTerminationReasonsData
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.SessionEndedReason
import com.intellij.platform.split.connection.network.DatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.TurnClient
import com.jetbrains.codeWithMe.lobby.CodeWithMeFeature
import com.jetbrains.codeWithMe.model.CWMSessionStatus
import com.jetbrains.rd.platform.util.NetworkUtils
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

class JobsTest {
  /**
   * Runs the action the way the platform does: update first, and perform only when the update left
   * it enabled and visible. The returned visibility lets a test tell a hidden action from one that
   * ran.
   */
  private fun runLicenseAction(): Boolean {
    val event = AnActionEvent(Presentation())
    val action = ActionManager.getAction("CWM.OpenLicenseSettings")!!
    action.update(event)
    if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
    return event.presentation.isEnabledAndVisible
  }

  /**
   * With defaults the action shows the license dialog for the premium code. With cwm.available set
   * to false it is hidden and shows nothing. Clearing Messages.shown in between keeps the first
   * dialog out of the second check.
   */
  @Test
  fun `the action opens the license dialog for the premium code, and is hidden when unavailable`() = TestHost().use {
    assertTrue(runLicenseAction())
    assertEquals(listOf("License PCWMP: Register a license for PCWMP"), Messages.shown)

    Messages.shown.clear()
    System.setProperty("cwm.available", "false")
    assertFalse(runLicenseAction())
    assertEquals(emptyList<String>(), Messages.shown)
  }

  /**
   * WsRelay is left off the server's features while relayEnabled is true, direct TCP uses port
   * 7000 and a QUIC endpoint is offered.
   */
  @Test
  fun `the lobby gets the host's session request`() = TestHost(allFeatureIds - "WsRelay").use { host ->
    host.start(SessionData(null, null, true, "quic://127.0.0.1:4433", 7000, false, null, null))

    val request = host.lobby.requests.single()
    assertEquals("AI-223.8836.35", request.hostBuildNumber)
    assertEquals("AB:CD", request.hostCertificateFingerprint)
    assertEquals("${System.getProperty("os.name")}-${System.getProperty("os.arch")}", request.hostPlatform)
    assertEquals("test-project", request.projectName.value)
    assertEquals(System.getProperty("user.name"), request.userName.value)
    val tcpEndpoints = request.directTcpEndpoints.map { it.value }
    // One TCP endpoint is expected per external address, each an IPv4 or bracketed IPv6 address,
    // with an optional zone, on port 7000.
    assertEquals(NetworkUtils.getSelfExternalAddresses().size, tcpEndpoints.size)
    assertTrue(tcpEndpoints.all { it.matches(Regex("""tcp://(\d+\.\d+\.\d+\.\d+|\[[0-9a-f:]+(%\w+)?]):7000""")) }, "$tcpEndpoints")
    assertEquals("quic://127.0.0.1:4433", request.hostPeer2PeerQuicEndpoint?.value)
    // Of the seven features the server offers, only these five come back. TurnRelayQuic and NewUi
    // are not in the set, and the new UI is reported through isNewUIEnabled instead.
    assertEquals(setOf(CodeWithMeFeature.ProjectNames, CodeWithMeFeature.UserNames, CodeWithMeFeature.Peer2PeerQuic,
                       CodeWithMeFeature.DirectTcp, CodeWithMeFeature.ShortLinks), request.enabledFeatures)
    assertEquals(true, request.isNewUIEnabled)
  }

  /**
   * The free session starts at 30 * 60_000 = 1_800_000 ms. A 402 on the session ends it with the
   * License reason and the lobby's message, shows the session-ended dialog and clears both status
   * values.
   */
  @Test
  fun `a free session counts down, and a 402 from the lobby ends it for licensing`() = TestHost().use { host ->
    val session = host.start()
    val status = CwmConnectionStatusService.getInstance()
    assertEquals(CWMSessionStatus.FREE_SESSION, status.sessionStatus.value)
    assertEquals(30 * 60_000L, status.freeSessionRemainingTimeMs.value)

    host.lobby.fail(session.sessionId, 402, "No license for this session")
    val reasons = host.awaitEnd()
    assertEquals(SessionEndedReason.License, reasons.reason)
    assertEquals("No license for this session", reasons.message)
    assertEquals(listOf("Session ended: The session has ended."), Messages.shown)
    assertNull(status.sessionStatus.value)
    assertNull(status.freeSessionRemainingTimeMs.value)
  }

  /**
   * When a guest joins with a QUIC endpoint, the host is expected to send it a datagram of five
   * zero bytes from the host socket. It must also grant a TURN permission for exactly the guest's
   * address.
   */
  @Test
  fun `a joining guest gets a TURN permission and dummy datagrams`() = TestHost().use { host ->
    val loopback = InetAddress.getByName("127.0.0.1")
    DatagramSocket(0, loopback).use { hostSocket ->
      DatagramSocket(0, loopback).use { guestSocket ->
        guestSocket.soTimeout = 5_000
        val turnClient = TurnClient()
        val session = host.start(socket = DatagramSocketWrapper(hostSocket), turnClient = turnClient)

        host.lobby.join(session.sessionId, "guest", "quic://127.0.0.1:${guestSocket.localPort}")
        val packet = DatagramPacket(ByteArray(16), 16)
        guestSocket.receive(packet)
        assertArrayEquals(ByteArray(5), packet.data.copyOf(packet.length))
        assertEquals(hostSocket.localPort, packet.port)
        // The permission may be added after the datagram arrives, so the test polls for it.
        waitFor { turnClient.permissions.isNotEmpty() }
        assertEquals(setOf(InetSocketAddress(loopback, guestSocket.localPort)), turnClient.permissions)
      }
    }
  }

  /**
   * Three users, the host plus two guests, reach the limit on a cloud lobby without a license, and
   * two never do. On premises even three are not limited.
   */
  @Test
  fun `without a license the third user reaches the guest limit, except on premises`() {
    for (onPremises in listOf(false, true)) TestHost(onPremises = onPremises).use { host ->
      host.start()
      val users = UserManager.getInstance(host.project).users
      users["host"] = ClientSession("host")
      users["guest"] = ClientSession("guest")
      assertFalse(host.sessionManager.isAtConcurrentGuestLimit(host.project))
      users["guest-2"] = ClientSession("guest-2")
      assertEquals(!onPremises, host.sessionManager.isAtConcurrentGuestLimit(host.project))
    }
  }

  @Test
  fun `disconnecting a guest removes exactly that guest and logs why`() = TestHost().use { host ->
    val users = UserManager.getInstance(host.project).users
    listOf("host", "guest-1", "guest-2").forEach { users[it] = ClientSession(it) }

    // Captures what the holder's logger writes during the disconnect, so the log line can be
    // compared exactly.
    val log = logged(CwmConnectionManagerHolder::class.java) {
      host.sessionManager.disconnectClient(users.getValue("guest-1"), GuestTerminationReasonsData("Kicked by host"))
    }
    assertEquals(setOf("host", "guest-2"), users.keys)
    assertEquals(listOf("Disconnected client 'guest-1': Kicked by host"), log)
  }
}
