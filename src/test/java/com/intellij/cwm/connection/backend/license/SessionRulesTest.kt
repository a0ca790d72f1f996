/*
 * Checks the licensing and heartbeat rules of a running session. These cover the status given by
 * the license stamp, the free-time setting, how lobby errors end the session and when heartbeats
 * stop. The status service is one shared instance, which TestHost resets on creation.
 */
package com.intellij.cwm.connection.backend.license

import com.intellij.cwm.plugin.common.connection.CodeWithMeSessionTerminationReasonsData
import com.intellij.cwm.plugin.common.connection.CwmConnectionStatusService
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.SessionEndedReason
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.model.CWMSessionStatus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.Date
import java.util.concurrent.TimeUnit

class SessionRulesTest {
  private val status = CwmConnectionStatusService.getInstance()

  /**
   * A stamp that expired a day ago gives EXPIRED; the 30-minute countdown runs and three users hit
   * the guest limit. A stamp expiring a day ahead gives LICENSED_SESSION, no countdown and no
   * limit.
   */
  @Test
  fun `a stamp decides the status - expired gives EXPIRED, valid gives a licensed session with no guest limit`() {
    val day = TimeUnit.DAYS.toMillis(1)
    for ((expiration, expected) in listOf(Date(System.currentTimeMillis() - day) to CWMSessionStatus.EXPIRED,
                                          Date(System.currentTimeMillis() + day) to CWMSessionStatus.LICENSED_SESSION)) {
      TestHost().use { host ->
        LicensingFacade.setInstance(LicensingFacade(null, mapOf("PCWMP" to "stamp"), mapOf("PCWMP" to expiration)))
        host.start()
        assertEquals(expected, status.sessionStatus.value)
        assertEquals(if (expected == CWMSessionStatus.EXPIRED) 30 * 60_000L else null, status.freeSessionRemainingTimeMs.value)
        val users = UserManager.getInstance(host.project).users
        listOf("host", "guest-1", "guest-2").forEach { users[it] = ClientSession(it) }
        assertEquals(expected == CWMSessionStatus.EXPIRED, host.sessionManager.isAtConcurrentGuestLimit(host.project))
      }
    }
  }

  /**
   * The setting is held to 1..30 minutes: 45 gives 30, 0 gives 1, and text that is not a number
   * falls back to 30. Each minute is 60_000 ms.
   */
  @Test
  fun `the free minutes setting is held to 1 to 30 and falls back to 30`() {
    for ((setting, minutes) in listOf("45" to 30L, "0" to 1L, "thirty" to 30L)) {
      TestHost().use { host ->
        System.setProperty("cwm.free.session.duration.min", setting)
        host.start()
        assertEquals(minutes * 60_000, status.freeSessionRemainingTimeMs.value, "setting $setting")
      }
    }
  }

  /**
   * A 4xx other than 402 ends the session as a server connection error, with the message "Session
   * ended" and no dialog.
   */
  @Test
  fun `another 4xx ends the session as a server connection error, with no dialog`() = TestHost().use { host ->
    val session = host.start()
    host.lobby.fail(session.sessionId, 404, "Gone")
    val reasons = host.awaitEnd()
    assertEquals(SessionEndedReason.ServerConnectionError, reasons.reason)
    assertEquals("Session ended", reasons.message)
    assertEquals(emptyList<String>(), Messages.shown)
  }

  /**
   * With 20 ms heartbeats and every answer a 503, exactly 11 heartbeats are expected. The 200 ms
   * sleep, ten intervals long, shows that none follow the end.
   */
  @Test
  fun `5xx heartbeats are retried, and the 11th failure in a row ends the session`() = TestHost(heartbeatIntervalMs = 20).use { host ->
    val session = host.start()
    host.lobby.fail(session.sessionId, 503, "Unavailable")
    assertEquals(SessionEndedReason.ServerConnectionError, host.awaitEnd().reason)
    Thread.sleep(200)
    assertEquals(11, host.lobby.heartbeats.get())
  }

  /**
   * The log hook ends the join link on the first heartbeat failure. The retries that would follow
   * a 503 must therefore stop after that single heartbeat.
   */
  @Test
  fun `a session the host ends while its heartbeat runs gets no more heartbeats`() = TestHost(heartbeatIntervalMs = 20).use { host ->
    val session = host.start()
    val endOnHeartbeatFailure = { message: String ->
      if (message.startsWith("Heartbeat request failed"))
        host.joinLinks.terminateExistingJoinLink(CodeWithMeSessionTerminationReasonsData(SessionEndedReason.ServerConnectionError, "Stopped"))
    }
    logged(RdServerLobbySessionManagerImpl::class.java, endOnHeartbeatFailure) {
      host.lobby.fail(session.sessionId, 503, "Unavailable")
      waitFor { host.joinLinks.terminationReasons != null }
      Thread.sleep(300)
    }
    assertEquals(1, host.lobby.heartbeats.get())
  }

  /**
   * An on-premises lobby leaves the status null. With a 1-minute free session, the host is still
   * running after 100 s and must end within 30 s more. It ends with the License reason and the
   * time-up dialog, and the status is cleared.
   */
  @Test
  fun `an on-premises lobby gets no status, and a free session ends when its time is up`() {
    TestHost(onPremises = true).use { host ->
      host.start()
      assertEquals(null, status.sessionStatus.value)
    }
    TestHost(heartbeatIntervalMs = 1_000).use { host ->
      System.setProperty("cwm.free.session.duration.min", "1")
      host.start()
      Thread.sleep(TimeUnit.SECONDS.toMillis(100))
      assertNull(host.joinLinks.terminationReasons, "ended before two whole minutes")
      val reasons = host.awaitEnd(timeoutMs = 30_000)
      assertEquals(SessionEndedReason.License, reasons.reason)
      assertEquals("The free session time limit of 1 minutes has been reached.", reasons.message)
      assertEquals(listOf("Session ended: The free session time is up. A license removes the time limit."), Messages.shown)
      assertEquals(null, status.sessionStatus.value)
    }
  }
}
