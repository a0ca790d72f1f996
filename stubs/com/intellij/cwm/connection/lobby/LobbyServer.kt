// Stand-in for the lobby server, which can't be had here: an in-memory lobby that keeps the
// sessions hosts create, answers their heartbeats and polls, and lets guests join them.
package com.intellij.cwm.connection.lobby

import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.lobby.ClientJoinedEvent
import com.jetbrains.codeWithMe.lobby.CodeWithMeFeature
import com.jetbrains.codeWithMe.lobby.CreateSessionRequest
import com.jetbrains.codeWithMe.lobby.HeartbeatRequest
import com.jetbrains.codeWithMe.lobby.HeartbeatResponse
import com.jetbrains.codeWithMe.lobby.HideableString
import com.jetbrains.codeWithMe.lobby.ServerInfoResponse
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class LobbyServerSession(
  val sessionId: String,
  val sessionUpdateToken: String,
  val heartbeatIntervalMs: Int?,
  val listenForClientConnectionEndpoint: URI,
  val onPremiseLobby: Boolean,
)

/** The certificate the lobby answers with; an on-premises lobby's carries that OU flag. */
class LobbyCertificate(private val ouFlags: Set<String>) {
  fun isOuFlagSet(flag: String): Boolean = flag in ouFlags
}

class LobbyServerClient(
  val apiBaseUrl: String,
  private val enabledFeatureIds: List<String>,
  private val onPremises: Boolean,
  private val heartbeatIntervalMs: Int,
) {
  private class HostedSession(val id: String, val token: String, val fingerprint: String, val endpoint: URI) {
    val joinedClients = ConcurrentLinkedQueue<ClientJoinedEvent>()

    @Volatile
    var failure: Pair<Int, String>? = null
  }

  private val sessions = ConcurrentHashMap<String, HostedSession>()
  val requests = CopyOnWriteArrayList<CreateSessionRequest>()
  val heartbeats = AtomicInteger()

  fun serverInfo() = ServerInfoResponse(enabledFeatureIds.map { id ->
    CodeWithMeFeature.entries.find { it.stringId == id } ?: CodeWithMeFeature.Unknown
  }.toSet())

  fun createSession(request: CreateSessionRequest): LobbyServerSession {
    requests += request
    val session = request.existingSessionId?.let { sessions[it] }?.takeIf { it.token == request.existingSessionUpdateToken }
                  ?: UUID.randomUUID().toString().let { id ->
                    HostedSession(id, UUID.randomUUID().toString(), request.hostCertificateFingerprint,
                                  URI.create("$apiBaseUrl/sessions/$id/clients")).also { sessions[id] = it }
                  }
    return LobbyServerSession(session.id, session.token, heartbeatIntervalMs, session.endpoint, onPremises)
  }

  fun heartbeat(request: HeartbeatRequest): Pair<HeartbeatResponse, LobbyCertificate> {
    heartbeats.incrementAndGet()
    answer(sessions[request.sessionId], request.sessionUpdateToken)
    val ouFlags = if (onPremises) setOf("CodeWithMeOnPremisesLobby") else emptySet()
    return HeartbeatResponse(heartbeatIntervalMs) to LobbyCertificate(ouFlags)
  }

  /** The guests that joined the session at [endpoint] since the last poll. */
  fun pollForConnectedClients(endpoint: URI, fingerprint: String, sessionUpdateToken: String?): List<ClientJoinedEvent> {
    val session = answer(sessions.values.find { it.endpoint == endpoint }, sessionUpdateToken)
    if (session.fingerprint != fingerprint) throw ErrorHttpResponseException(403, "Wrong host certificate")
    return generateSequence { session.joinedClients.poll() }.toList()
  }

  fun join(sessionId: String, clientUserMoniker: String, quicEndpoint: String?) {
    val session = sessions[sessionId] ?: throw ErrorHttpResponseException(404, "No session $sessionId")
    session.joinedClients += ClientJoinedEvent(clientUserMoniker, quicEndpoint?.let { HideableString(it) })
  }

  /** From now on the lobby answers the session with this HTTP error. */
  fun fail(sessionId: String, responseCode: Int, message: String) {
    sessions.getValue(sessionId).failure = responseCode to message
  }

  private fun answer(session: HostedSession?, sessionUpdateToken: String?): HostedSession {
    if (session == null) throw ErrorHttpResponseException(404, "No such session")
    session.failure?.let { (responseCode, message) -> throw ErrorHttpResponseException(responseCode, message) }
    if (session.token != sessionUpdateToken) throw ErrorHttpResponseException(403, "Wrong session update token")
    return session
  }
}
