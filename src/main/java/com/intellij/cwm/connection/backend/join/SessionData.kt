/*
 * Host-side connection options that createJoinLink passes to the lobby session manager when it
 * creates a lobby session.
 */
package com.intellij.cwm.connection.backend.join

data class SessionData(
  val existingSessionId: String?,
  val existingSessionUpdateToken: String?,
  val relayEnabled: Boolean,
  val hostPeer2PeerQuicEndpoint: String?,
  val directTcpLocalPort: Int?,
  val jitsiTelephonyEnabled: Boolean,
  val turnAllocationInfo: String?,
  val forceRegion: String?,
)
