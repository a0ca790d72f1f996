/*
 * Test harness that wires a host project's join-link and lobby-session services to an in-memory
 * lobby. It adds helpers to poll for a condition and to capture log lines. close resets settings
 * the tests change globally: system properties, the licensing facade and the internal flag. init
 * resets the shared dialog record and session status, so one test does not leak into the next.
 */
package com.intellij.cwm.connection.backend.license

import com.intellij.cwm.connection.backend.RdServerLobbySessionManager
import com.intellij.cwm.connection.backend.join.SessionData
import com.intellij.cwm.connection.lobby.LobbyServerClient
import com.intellij.cwm.connection.lobby.LobbyServerSession
import com.intellij.cwm.plugin.common.connection.CodeWithMeSessionTerminationReasonsData
import com.intellij.cwm.plugin.common.connection.CwmConnectionStatusService
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.base.SelfSignedCertificate.SelfSignedCertificateData
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.TurnClient
import com.intellij.ui.LicensingFacade
import java.util.concurrent.CountDownLatch
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * The feature ids a default TestHost lobby advertises; tests remove or replace entries to narrow
 * the server's features.
 */
val allFeatureIds = listOf("ProjectNames", "UserNames", "WsRelay", "Peer2PeerQuic", "DirectTcp", "TurnRelayQuic", "ShortLinks", "NewUi")

/** A project of the host with the plugin loaded, and a lobby it hosts a session on. */
class TestHost(featureIds: List<String> = allFeatureIds, onPremises: Boolean = false, heartbeatIntervalMs: Int = 100) : AutoCloseable {
  val project = Project("test-project")
  val lobby = LobbyServerClient("https://lobby.test/api", featureIds, onPremises, heartbeatIntervalMs)
  val joinLinks = BackendJoinLinkManager.getInstance(project)
  val sessionManager = RdServerLobbySessionManager.getInstance(project)

  init {
    Messages.shown.clear()
    // A heartbeat still on its way when an earlier test closed may have set the status after its teardown.
    CwmConnectionStatusService.getInstance().sessionStatus.set(null)
  }

  fun start(sessionData: SessionData = SessionData(null, null, false, null, null, false, null, null),
            socket: IDatagramSocketWrapper? = null,
            turnClient: TurnClient? = null): LobbyServerSession =
    joinLinks.createJoinLink(lobby, sessionData, SelfSignedCertificateData("AB:CD"), socket, turnClient)

  /** Waits until the join link ends, and until the UI thread has shown what it shows for that. */
  fun awaitEnd(timeoutMs: Long = 10_000): CodeWithMeSessionTerminationReasonsData {
    waitFor(timeoutMs) { joinLinks.terminationReasons != null }
    // The latch counts down only when a runnable posted after the end has run on the UI queue, so
    // a dialog queued before it has been shown.
    CountDownLatch(1).also { Application.invokeLater({ it.countDown() }, ModalityState.nonModal()) }.await()
    return joinLinks.terminationReasons!!
  }

  override fun close() {
    project.close()
    LicensingFacade.setInstance(null)
    Application.isInternal = false
    listOf("cwm.available", "cwm.free.session.duration.min", "idea.build.number").forEach { System.clearProperty(it) }
  }
}

fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
  // The condition is tried before the deadline check, so one that already holds returns at once.
  // Otherwise it polls every 20 ms and fails with IllegalStateException once the deadline passes.
  val deadline = System.currentTimeMillis() + timeoutMs
  while (!condition()) {
    check(System.currentTimeMillis() < deadline) { "Condition not met in $timeoutMs ms" }
    Thread.sleep(20)
  }
}

/** The messages that [loggerClass]'s logger writes while [action] runs; [onMessage] sees each as it is written. */
fun logged(loggerClass: Class<*>, onMessage: (String) -> Unit = {}, action: () -> Unit): List<String> {
  val messages = mutableListOf<String>()
  val handler = object : Handler() {
    override fun publish(record: LogRecord) {
      // The lock guards the list, since records may be published from other threads while the
      // action runs. onMessage is called outside the lock.
      synchronized(messages) { messages += record.message }
      onMessage(record.message)
    }
    override fun flush() {}
    override fun close() {}
  }
  val logger = Logger.getLogger(loggerClass.name)
  logger.addHandler(handler)
  try {
    action()
  }
  finally {
    // Removed even if the action throws, so later tests do not collect into this list.
    logger.removeHandler(handler)
  }
  return synchronized(messages) { messages.toList() }
}
