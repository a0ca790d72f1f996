/*
 * Checks what the host puts in its session request: build number, names, feature set and metadata.
 * Also checks which guest endpoints become TURN permissions.
 */
package com.intellij.cwm.connection.backend.license

import com.intellij.openapi.application.Application
import com.intellij.platform.split.connection.network.turn.TurnClient
import com.jetbrains.codeWithMe.lobby.CodeWithMeFeature
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress

class SessionRequestRulesTest {
  @Test
  fun `only an AI build of three or more components is cut to three`() {
    // Neither case is cut: the IU build is not an AI build, and the AI build has only two parts.
    for ((build, sent) in listOf("IU-233.1.2.3" to "IU-233.1.2.3", "AI-223.8836" to "AI-223.8836")) {
      TestHost().use { host ->
        System.setProperty("idea.build.number", build)
        host.start()
        assertEquals(sent, host.lobby.requests.single().hostBuildNumber)
      }
    }
  }

  /**
   * The server offers only DirectTcp, and the default session data has no TCP port. The expected
   * feature set is therefore empty, the names go as empty strings and the new UI flag as null.
   */
  @Test
  fun `names and the new UI flag are sent only when the lobby has those features`() = TestHost(listOf("DirectTcp")).use { host ->
    host.start()
    val request = host.lobby.requests.single()
    assertEquals("", request.projectName.value)
    assertEquals("", request.userName.value)
    assertNull(request.isNewUIEnabled)
    assertEquals(emptySet<CodeWithMeFeature>(), request.enabledFeatures)
  }

  @Test
  fun `metadata is sent only when a flag applies`() = TestHost().use { host ->
    host.start()
    // The flag is raised only before the second start, so the first request carries no metadata.
    Application.isInternal = true
    host.start()
    assertEquals(listOf(null, mapOf("is_internal" to "true")), host.lobby.requests.map { it.metadata })
  }

  /**
   * FutureFeature is not a known id, so it must be warned about and left out of the request.
   */
  @Test
  fun `a server feature unknown to this side is dropped with a warning`() = TestHost(listOf("ProjectNames", "FutureFeature")).use { host ->
    val log = logged(RdServerLobbySessionManagerImpl::class.java) { host.start() }
    assertTrue("Lobby server is significantly newer than IDE (different feature set)" in log)
    assertEquals(setOf(CodeWithMeFeature.ProjectNames), host.lobby.requests.single().enabledFeatures)
  }

  /**
   * Of the three joins, only the IPv6 one should yield a permission: one has no port and one uses
   * the tcp scheme.
   */
  @Test
  fun `client endpoints - an IPv6 literal is accepted, no port or another scheme is skipped`() = TestHost().use { host ->
    val turnClient = TurnClient()
    val session = host.start(turnClient = turnClient)
    host.lobby.join(session.sessionId, "no-port", "quic://127.0.0.1")
    host.lobby.join(session.sessionId, "tcp", "tcp://127.0.0.1:4433")
    host.lobby.join(session.sessionId, "ipv6", "quic://[::1]:4433")
    waitFor { turnClient.permissions.isNotEmpty() }
    assertEquals(setOf(InetSocketAddress("::1", 4433)), turnClient.permissions)
  }
}
