/*
 * Data shapes exchanged with the lobby: server features, heartbeats, guest join events and the
 * host's session request. Project and user names, TCP endpoints and QUIC endpoints travel as
 * HideableString. Printing a request, as the data class toString does, therefore shows "<hidden>"
 * in their place.
 */
package com.jetbrains.codeWithMe.lobby

/** A value that is sent to the lobby but never written to a log. */
class HideableString(val value: String) {
  override fun toString(): String = "<hidden>"
}

enum class CodeWithMeFeature {
  Unknown,
  ProjectNames,
  UserNames,
  WsRelay,
  Peer2PeerQuic,
  DirectTcp,
  JitsiTelephony,
  TurnRelayQuic,
  ShortLinks,
  NewUi;

  /**
   * The wire id is the enum name, so a lookup by id must match the constant's spelling exactly.
   */
  val stringId: String get() = name
}

data class ClientJoinedEvent(val clientUserMoniker: String, val clientPeer2PeerQuicEndpoint: HideableString?)

data class HeartbeatRequest(val sessionId: String, val sessionUpdateToken: String)

data class HeartbeatResponse(val nextHeartbeatIntervalMs: Int)

data class ServerInfoResponse(val enabledFeatures: Set<CodeWithMeFeature>)

data class CreateSessionRequest(
  val hostBuildNumber: String,
  val hostCertificateFingerprint: String,
  val hostPlatform: String,
  val existingSessionId: String?,
  val existingSessionUpdateToken: String?,
  val projectName: HideableString,
  val userName: HideableString,
  val relayEnabled: Boolean,
  val directTcpEndpoints: List<HideableString>,
  val hostPeer2PeerQuicEndpoint: HideableString?,
  val turnAllocationInfo: String?,
  val enabledFeatures: Set<CodeWithMeFeature>,
  val heartbeatsSupported: Boolean,
  val forceRegion: String?,
  val metadata: Map<String, String>?,
  val isNewUIEnabled: Boolean?,
)
