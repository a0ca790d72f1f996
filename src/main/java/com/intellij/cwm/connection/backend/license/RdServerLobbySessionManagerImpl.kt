/*
 * Runs the host side of Code With Me sessions against a lobby server. createSession negotiates
 * features and sends the session request, registerSession ties a session to a nested lifetime kept
 * alive by self-rescheduling heartbeats, and listenForConnectedClients polls for joining guests.
 * Heartbeat futures sit in a map keyed by session id, and the lifetime's cleanup removes the
 * entry, which stops the chain. Heartbeat replies may end the session for licensing, judged from
 * the session start and a free limit of at most 30 minutes, and publish the status to the
 * connection status service.
 */
package com.intellij.cwm.connection.backend.license

import com.google.common.net.InetAddresses
import com.intellij.cwm.connection.backend.CwmConnectionManagerHolder
import com.intellij.cwm.connection.backend.RdServerLobbySessionManager
import com.intellij.cwm.connection.backend.join.SessionData
import com.intellij.cwm.connection.backend.join.RdServerJoinLinkManager
import com.intellij.cwm.connection.backend.join.isSupportsNewUi
import com.intellij.cwm.connection.lobby.CodeWithMePlatformUtil
import com.intellij.cwm.connection.lobby.LobbyServerClient
import com.intellij.cwm.connection.lobby.LobbyServerSession
import com.intellij.cwm.plugin.CodeWithMeBackendBundle.message
import com.intellij.cwm.plugin.common.connection.CodeWithMeSessionTerminationReasonsData
import com.intellij.cwm.plugin.common.connection.CwmConnectionStatusService
import com.intellij.cwm.plugin.common.connection.GuestTerminationReasonsData
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchBackground
import com.intellij.platform.split.connection.SessionEndedReason
import com.intellij.platform.split.connection.base.SelfSignedCertificate.SelfSignedCertificateData
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.TurnClient
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.intellij.remoteDev.util.LocalUserSettings
import com.intellij.ui.LicensingFacade
import com.intellij.ui.NewUiValue
import com.intellij.util.application
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.codeWithMe.lobby.ClientJoinedEvent
import com.jetbrains.codeWithMe.lobby.CodeWithMeFeature
import com.jetbrains.codeWithMe.lobby.CreateSessionRequest
import com.jetbrains.codeWithMe.lobby.HeartbeatRequest
import com.jetbrains.codeWithMe.lobby.HideableString
import com.jetbrains.codeWithMe.lobby.ServerInfoResponse
import com.jetbrains.codeWithMe.model.CWMSessionStatus
import com.jetbrains.rd.platform.util.applicationOrNull
import com.jetbrains.rd.platform.util.NetworkUtils
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.catch
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.Property
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds

private val logger: Logger = logger<RdServerLobbySessionManagerImpl>()

/**
 * Started by turnConnectionAction as a coroutine on the polling lifetime, once per joined client
 * that has a peer-to-peer address, to install a TURN permission for that address.
 */
private suspend fun turnConnectionBlock(
  turnClient: TurnClient,
  clientAddress: InetSocketAddress,
) {
  // A failed permission is only logged, never rethrown, so the caller continues; a cancellation
  // still stops it.
  try {
    turnClient.createPermission(clientAddress)
  }
  catch (e: CancellationException) {
    // Rethrowing keeps coroutine cancellation working, since the general catch below would
    // otherwise swallow it.
    throw e
  }
  catch (th: Throwable) {
    logger.warn("TURN Create Permission operation failed with error: ${th.message}", th)
  }
}

/**
 * Holds the per-session heartbeat futures and the on-premise flag. The free-time and guest-count
 * limits apply only when no accepted product is licensed.
 */
class RdServerLobbySessionManagerImpl(val project: Project) : LifetimedService(), RdServerLobbySessionManager {
  companion object {
    /**
     * This is both the default and the upper bound for the free session length, because
     * freeSessionDuration never returns more than this value.
     */
    private const val freeSessionDurationMinutes = 30

    /**
     * A license for either product code counts, and the two helpers below return true as soon as
     * any entry matches.
     */
    val acceptedProducts = listOf(LicenseStampCheck.CWM_PREMIUM_PRODUCT_CODE, "PRDEV")

    fun hasCwmPluginLicenseStamp(): Boolean = acceptedProducts.any { LicenseStampCheck.hasLicenseStamp(it) }
    fun isCwmPluginLicensed(): Boolean = acceptedProducts.any { LicenseStampCheck.isLicensed(it) }

    /**
     * isAtConcurrentGuestLimit reports true once the project's user count reaches this value, for
     * example with 3 users.
     */
    private const val MAX_CONCURRENT_GUESTS_FOR_NO_LICENSE = 3
  }

  /**
   * Maps a session id to its pending heartbeat. Each scheduled heartbeat replaces the previous
   * entry, and removal by the session's cleanup is what stops the chain.
   */
  private val heartbeatTasks = ConcurrentHashMap<String, ScheduledFuture<*>>()
  private val connectionStatusService = CwmConnectionStatusService.getInstance()

  /**
   * Set from onPremiseLobby while a registered session lives and reset to false when it ends.
   * isAtConcurrentGuestLimit reads it to lift the guest cap.
   */
  val isOnPremiseSessionActive = Property(false)

  /**
   * Returns a lifetime nested in the service lifetime. The caller ends the session by terminating
   * it, which runs the cleanup block below; if the lifetime is no longer alive, bracketIfAlive
   * runs neither block.
   */
  override fun registerSession(lobbyClient: LobbyServerClient,
                               sessionId: String,
                               sessionUpdateToken: String,
                               heartbeatIntervalMs: Int?,
                               onPremiseLobby: Boolean): LifetimeDefinition {
    // Wrap session data in a lifetime that can be listened to
    val sessionLt = serviceLifetime.createNested()
    // Without an interval from the server, the first heartbeat fires after 60000 ms. Later
    // intervals come from each heartbeat response.
    val hbInterval = heartbeatIntervalMs ?: 60.seconds.inWholeMilliseconds.toInt()

    sessionLt.lifetime.bracketIfAlive({
      logger.info("Registered new Code With Me session '$sessionId'")

      isOnPremiseSessionActive.set(onPremiseLobby)

      // This instant anchors every free-time calculation for the session, in both checkLicense and
      // updateSessionStatus.
      val sessionStart = Instant.now()

      // No license status is published at registration for an on-premise lobby. Later heartbeats
      // decide from the server certificate instead.
      if (!onPremiseLobby)
        updateSessionStatus(sessionStart)

      val hbRequest = HeartbeatRequest(sessionId, sessionUpdateToken)
      // Nothing is sent immediately: the first heartbeat runs hbInterval ms after registration.
      scheduleHeartbeat(lobbyClient, hbRequest, hbInterval, sessionStart)

    }, {
      logger.info("Removed Code With Me session '$sessionId'")

      // Removing the entry makes a heartbeat still in flight skip both termination and
      // rescheduling in finish. cancel(false) lets a heartbeat that is already running complete.
      heartbeatTasks.remove(sessionId)?.cancel(false)

      connectionStatusService.sessionStatus.set(null)
      connectionStatusService.freeSessionRemainingTimeMs.set(null)

      isOnPremiseSessionActive.set(false)
    })

    return sessionLt
  }

  /**
   * Schedules one heartbeat after timeout ms. The task reschedules itself from finish and carries
   * the failure count forward, so consecutive failures add up across runs.
   */
  private fun scheduleHeartbeat(lobbyServerClient: LobbyServerClient,
                                request: HeartbeatRequest,
                                timeout: Int,
                                sessionStart: Instant,
                                failedRequestsCount: Int = 0) {
    // put returns the future stored before for this session, and that future is cancelled without
    // interruption. When this is called from finish, that future is the task now running, so it
    // still completes.
    heartbeatTasks.put(request.sessionId,
      AppExecutorUtil.getAppScheduledExecutorService().schedule({
                                                                  var nextTimeout = timeout
                                                                  var failuresCount = failedRequestsCount
                                                                  var stopSession = false
                                                                  var stopSessionMessage: @Nls String? = null
                                                                  var sessionStatus: CWMSessionStatus? = null

                                                                  // Runs on every heartbeat outcome from the finally
                                                                  // block. It either ends the session on the UI thread
                                                                  // or schedules the next heartbeat, so the chain of
                                                                  // heartbeats only stops here. A session removed while
                                                                  // this heartbeat ran is over, and gets neither.
                                                                  fun finish(tooManyFailures: Boolean) {
                                                                    if (!heartbeatTasks.containsKey(request.sessionId)) return
                                                                    if (stopSession || tooManyFailures) {
                                                                      if (tooManyFailures) {
                                                                        logger.warn("A session will terminated, too many heartbeat failures")
                                                                      }

                                                                      // Termination goes first to a pooled thread and then
                                                                      // to the UI thread through invokeLater in non-modal
                                                                      // state. Without an application instance, nothing
                                                                      // runs.
                                                                      AppExecutorUtil.getAppExecutorService().execute {
                                                                        applicationOrNull?.invokeLater(
                                                                          {
                                                                            if (!project.isDisposed) {

                                                                              // 1. Terminate session
                                                                              // Session can be ended due to an incorrect heartbeat
                                                                              // response (which means that connection will probably be
                                                                              // lost but the backend has successfully notified about it)
                                                                              // or server doesn't respond at all.
                                                                              // And in the second case we have no way to force
                                                                              // the client to disconnect, and the best we can do is just
                                                                              // close an existing session to prevent new connections.
                                                                              val reason =
                                                                                if (sessionStatus == CWMSessionStatus.FREE_SESSION_STOPPED
                                                                                    || sessionStatus == CWMSessionStatus.EXPIRED
                                                                                    || stopSessionMessage != null) {
                                                                                  // The status and message are locals of this run.
                                                                                  // Eleven failures in a row therefore leave both null
                                                                                  // and give ServerConnectionError, while an expiry
                                                                                  // message from checkLicense gives License.
                                                                                  SessionEndedReason.License
                                                                                }
                                                                                else {
                                                                                  SessionEndedReason.ServerConnectionError
                                                                                }
                                                                              val msgReason = stopSessionMessage ?: message(
                                                                                "message.session.ended.title")

                                                                              val joinLinkManager = BackendJoinLinkManager.getInstance(project)
                                                                              joinLinkManager.terminateExistingJoinLink(
                                                                                CodeWithMeSessionTerminationReasonsData(reason,
                                                                                                                        msgReason))

                                                                              // 2. Show dialog
                                                                              if (stopSessionMessage != null) {
                                                                                // A 402 failure sets a message but no status, so it
                                                                                // falls through to the generic session-ended dialog.
                                                                                when (sessionStatus) {
                                                                                  CWMSessionStatus.FREE_SESSION_STOPPED -> {
                                                                                    CWMHostNotifications.showTimeIsUpDialog(
                                                                                      project)
                                                                                  }
                                                                                  CWMSessionStatus.EXPIRED -> {
                                                                                    CWMHostNotifications.showLicenseExpiredDialog(
                                                                                      project)
                                                                                  }
                                                                                  else -> {
                                                                                    CWMHostNotifications.showSessionEndedDialog(project)
                                                                                  }
                                                                                }
                                                                              }

                                                                            }
                                                                          },
                                                                          ModalityState.nonModal())
                                                                      }
                                                                    }
                                                                    else {
                                                                      // There should be a predefined interval until the next heartbeat
                                                                      // call, but we repeat heartbeat calls until get a response
                                                                      // from the server about the current session state.
                                                                      scheduleHeartbeat(lobbyServerClient, request, nextTimeout, sessionStart,
                                                                                        failuresCount)
                                                                    }
                                                                  }

                                                                  // Only the catch blocks set this, so a successful
                                                                  // reply never counts as too many failures. finish
                                                                  // runs in finally, so every outcome either continues
                                                                  // or ends the chain.
                                                                  var tooManyFailures = false
                                                                  try {
                                                                    try {
                                                                      val (response, certificate) = lobbyServerClient.heartbeat(request)

                                                                      // Any reply resets the consecutive-failure count,
                                                                      // and the server's interval replaces the previous
                                                                      // delay.
                                                                      failuresCount = 0

                                                                      nextTimeout = response.nextHeartbeatIntervalMs

                                                                      // A certificate carrying this OU flag skips both the
                                                                      // license check and the status update, so such a
                                                                      // lobby never stops the session for free-time limits
                                                                      // here.
                                                                      if (!certificate.isOuFlagSet("CodeWithMeOnPremisesLobby")) {
                                                                        stopSessionMessage = checkLicense(sessionStart)

                                                                        sessionStatus = updateSessionStatus(sessionStart)
                                                                      }

                                                                      if (stopSessionMessage != null) {
                                                                        stopSession = true

                                                                        logger.info(stopSessionMessage)
                                                                      }

                                                                    }
                                                                    catch (e: ErrorHttpResponseException) {
                                                                      // A 500-or-above response counts toward the limit
                                                                      // and retries with the unchanged interval. Any other
                                                                      // status stops the session at finish, even on the
                                                                      // first occurrence.
                                                                      if (e.responseCode >= 500) {
                                                                        failuresCount += 1
                                                                      }
                                                                      else {
                                                                        stopSession = true

                                                                        // Status 402 carries a licensing error message to show to the user.
                                                                        if (e.responseCode == 402) {
                                                                          stopSessionMessage = e.message
                                                                        }
                                                                      }

                                                                      logger.warn("Heartbeat request failed for session '${request.sessionId}': ${e.message}")

                                                                      // The count must exceed 10, so the session ends at
                                                                      // the 11th failure in a row.
                                                                      tooManyFailures = failuresCount > 10
                                                                    }
                                                                    catch (e: Throwable) {
                                                                      // Network and other errors count the same way as 5xx
                                                                      // responses: with failuresCount at 10, this failure
                                                                      // makes it 11 and ends the session.
                                                                      failuresCount += 1

                                                                      logger.warn("Heartbeat request failed for session '${request.sessionId}': ${e.message}", e)

                                                                      tooManyFailures = failuresCount > 10
                                                                    }
                                                                  }
                                                                  finally {
                                                                    finish(tooManyFailures)
                                                                  }
                                                                },
                                                                timeout.toLong(),
                                                                TimeUnit.MILLISECONDS))?.cancel(false)
  }

  /**
   * Host features come from sessionData and are cut to those the server announces. That
   * intersection decides whether the project and user name fields carry real values.
   */
  override fun createSession(lobbyClient: LobbyServerClient,
                             serverInfo: ServerInfoResponse,
                             sessionData: SessionData,
                             hostCertificate: SelfSignedCertificateData): LobbyServerSession {
    logger.info("Query lobby server ${lobbyClient.apiBaseUrl} for a session (existing session id = '${sessionData.existingSessionId}')")

    // Unknown is removed from the copy so it can never survive the intersection below; its
    // presence only triggers a warning.
    val enabledServerFeatures = serverInfo.enabledFeatures.toMutableSet()
    if (enabledServerFeatures.remove(CodeWithMeFeature.Unknown)) {
      logger.warn("Lobby server is significantly newer than IDE (different feature set)")
    }
    logger.info("Enabled features on server (known to this IDE instance): " + enabledServerFeatures.map { it.stringId }
      .sorted().joinToString(" "))

    // Project and user names are always offered, and the other features depend on which transports
    // sessionData configures.
    val enabledHostFeatures = mutableSetOf(
      CodeWithMeFeature.ProjectNames,
      CodeWithMeFeature.UserNames,
    )
    if (sessionData.relayEnabled)
      enabledHostFeatures.add(CodeWithMeFeature.WsRelay)
    if (sessionData.hostPeer2PeerQuicEndpoint != null)
      enabledHostFeatures.add(CodeWithMeFeature.Peer2PeerQuic)
    if (sessionData.directTcpLocalPort != null)
      enabledHostFeatures.add(CodeWithMeFeature.DirectTcp)
    if (sessionData.jitsiTelephonyEnabled)
      enabledHostFeatures.add(CodeWithMeFeature.JitsiTelephony)
    if (sessionData.turnAllocationInfo != null)
      enabledHostFeatures.add(CodeWithMeFeature.TurnRelayQuic)
    if (RdServerJoinLinkManager.isShortLinksEnabled())
      enabledHostFeatures.add(CodeWithMeFeature.ShortLinks)

    logger.info("Enabled features on this IDE instance: " + enabledHostFeatures.map { it.stringId }
      .sorted().joinToString(" "))
    // For example, host {ProjectNames, UserNames, WsRelay} against server {ProjectNames, WsRelay}
    // leaves {ProjectNames, WsRelay}, so the request includes the project name but not the user
    // name.
    enabledHostFeatures.retainAll(enabledServerFeatures)
    logger.info("Intersection of IDE instance features and server features: " + enabledHostFeatures.map { it.stringId }
      .sorted().joinToString(" "))

    val sessionRequest = CreateSessionRequest(
      getHostBuildNumber(),
      hostCertificate.fingerprint,
      CodeWithMePlatformUtil.currentPlatform(),
      sessionData.existingSessionId,
      sessionData.existingSessionUpdateToken,
      HideableString(if (enabledHostFeatures.contains(CodeWithMeFeature.ProjectNames)) project.name else ""),
      HideableString(if (enabledHostFeatures.contains(CodeWithMeFeature.UserNames)) LocalUserSettings.getUserName() else ""),
      sessionData.relayEnabled,
      when (sessionData.directTcpLocalPort) {
        null -> emptyList()
        else -> NetworkUtils.getSelfExternalAddresses().mapNotNull {
          when (it) {
            is Inet6Address -> HideableString("tcp://[${it.hostAddress}]:${sessionData.directTcpLocalPort}")
            is Inet4Address -> HideableString("tcp://${it.hostAddress}:${sessionData.directTcpLocalPort}")
            else -> {
              logger.error("Unknown address type ${it.javaClass.name}, toString:${it}")
              null
            }
          }
        }
      },
      sessionData.hostPeer2PeerQuicEndpoint?.let { HideableString(it) },
      sessionData.turnAllocationInfo,
      enabledHostFeatures,
      true,
      sessionData.forceRegion,
      getMetadata(),
      isNewUIEnabled = if (isSupportsNewUi(serverInfo)) NewUiValue.isEnabled() else null
    )

    return lobbyClient.createSession(sessionRequest)
  }

  /**
   * Each flag that applies adds a "true" string entry. An empty map becomes null, so the request
   * carries metadata only when at least one flag applies.
   */
  private fun getMetadata(): HashMap<String, String>? {
    return hashMapOf<String, String>().apply {
      if (applicationOrNull?.isUnitTestMode == true) {
        put("is_unit_test", "true")
      }
      if (applicationOrNull?.isInternal == true) {
        put("is_internal", "true")
      }
      if (isJetBrainsTeamLicense()) {
        put("jb_license", "true")
      }
      if (isInternalHostResolved()) {
        put("jb_net", "true")
      }
    }.takeIf { it.isNotEmpty() }
  }

  /**
   * Returns true only when the licensee message starts with the prefix and the remaining text
   * starts with the team name. A null facade or an empty message gives false.
   */
  private fun isJetBrainsTeamLicense(): Boolean {
    val licensedToMessage = LicensingFacade.getInstance()?.licensedToMessage
    if (licensedToMessage.isNullOrEmpty())
      return false
    val prefix = "Licensed to "
    if (!licensedToMessage.startsWith(prefix))
      return false
    val licenseTarget = licensedToMessage.substring(prefix.length)

    return licenseTarget.startsWith("JetBrains Team")
  }

  private fun isInternalHostResolved(): Boolean {
    // The host name is used only to test whether it resolves, and the result sets the jb_net
    // metadata flag.
    @NonNls val testHost = "build-mirror.corp.example"
    return try {
      // The lookup runs on a pooled thread and is awaited for at most 500 ms. A timeout or any
      // failure yields false, while the lookup itself may keep running.
      CompletableFuture.supplyAsync({
                                      try {
                                        InetAddress.getByName(testHost)
                                        return@supplyAsync true
                                      }
                                      catch (_: Throwable) {
                                        return@supplyAsync false
                                      }
                                    }, AppExecutorUtil.getAppExecutorService()).get(500, TimeUnit.MILLISECONDS)

    }
    catch (_: Throwable) {
      false
    }
  }

  /**
   * Returns a message that ends the session, or null to keep it. With the default 30 minutes and
   * 31 elapsed, a licensed IDE gets null, a stamp without a valid license gets the expiry text,
   * and no stamp gets the time-limit text.
   */
  @Nls
  private fun checkLicense(sessionStart: Instant): String? {
    val freeSessionDuration = freeSessionDuration()
    // MINUTES.between truncates, so 30 min 59 s counts as 30 and does not exceed a 30-minute
    // limit. abs turns a negative difference into a positive one.
    if (abs(ChronoUnit.MINUTES.between(sessionStart, Instant.now())) > freeSessionDuration) {
      return if (isCwmPluginLicensed()) null
      else if (hasCwmPluginLicenseStamp()) message("message.subscription.expired")
      else message("message.session.time.limit.reached", freeSessionDuration)
    }
    return null
  }

  /**
   * Computes and publishes the status together with the remaining free time. A stamp without a
   * valid license yields EXPIRED whatever the remaining minutes are.
   */
  private fun updateSessionStatus(sessionStart: Instant): CWMSessionStatus {
    val remainingSessionTimeMs: Long?
    val sessionStatus = if (!isCwmPluginLicensed()) {
      // For example, 12 minutes into a 30-minute free session gives 18 minutes, 1080000 ms and
      // FREE_SESSION. Past 30 minutes, max holds the value at 0, giving FREE_SESSION_STOPPED.
      val remainingSessionMinutes =
        max(0L, freeSessionDuration() - abs(ChronoUnit.MINUTES.between(sessionStart, Instant.now())))
      if (hasCwmPluginLicenseStamp()) {
        remainingSessionTimeMs = Duration.ofMinutes(remainingSessionMinutes).toMillis()
        CWMSessionStatus.EXPIRED
      }
      else if (remainingSessionMinutes > 0) {
        remainingSessionTimeMs = Duration.ofMinutes(remainingSessionMinutes).toMillis()
        CWMSessionStatus.FREE_SESSION
      }
      else {
        remainingSessionTimeMs = Duration.ofMinutes(remainingSessionMinutes).toMillis()
        CWMSessionStatus.FREE_SESSION_STOPPED
      }
    }
    else {
      // A licensed session publishes null as its remaining time.
      remainingSessionTimeMs = null
      CWMSessionStatus.LICENSED_SESSION
    }

    connectionStatusService.sessionStatus.set(sessionStatus)
    connectionStatusService.freeSessionRemainingTimeMs.set(remainingSessionTimeMs)
    return sessionStatus
  }

  /**
   * The system property is clamped to 1..30: unset or non-numeric gives 30, 45 gives 30, 0 or -5
   * gives 1, and 10 stays 10.
   */
  private fun freeSessionDuration(): Int =
    (runCatching { Integer.parseInt(System.getProperty("cwm.free.session.duration.min")) }
      .getOrDefault(freeSessionDurationMinutes))
      // Prohibit resetting the limit above the default value
      .coerceAtMost(freeSessionDurationMinutes)
      // Prohibit zero and negative values
      .coerceAtLeast(1)

  /**
   * For product code AI with at least three components, only the first three are kept; for
   * example, components 241, 1, 2, 3 give AI-241.1.2. Any other build sends its full string.
   */
  private fun getHostBuildNumber(): String {
    val build = ApplicationInfo.getInstance().build
    if (build.productCode == "AI" && build.components.size >= 3) {
      return "AI-${build.components[0]}.${build.components[1]}.${build.components[2]}"
    }
    return build.asString()
  }


  /**
   *  The function starts an endless loop that will periodically poll lobby server at [listenForClientConnectionEndpoint]
   *  to find and process new connected client's events. Once events are processed, thread sleeps for 1 second.
   *  There is a small backoff strategy for the thread to sleep in case of errors should be encountered.
   *
   *  @param lifetime: Lifetime that controls this function: once the lifetime is terminated, the polling loop will stop.
   *  @param listenForClientConnectionEndpoint: URL that should be provided to polling requests.
   *  @param hostPeer2PeerDatagramSocketWrapper: datagram socket wrapper of the host, used to send dummy UDP packets to connected clients.
   *  @param turnClient: TURN client that relays TURN connection from/to clients.
   *  @param sessionUpdateToken: token of the current session, needed to perform polling request.
   *  @param hostCertificate: host certificate, its fingerprint is sent with polling requests.
   */
  override fun listenForConnectedClients(
    lobbyClient: LobbyServerClient,
    lifetime: Lifetime,
    listenForClientConnectionEndpoint: URI,
    hostPeer2PeerDatagramSocketWrapper: IDatagramSocketWrapper?,
    turnClient: TurnClient?,
    sessionUpdateToken: String?,
    hostCertificate: SelfSignedCertificateData
  ) {
    // Polling runs on one pooled thread that blocks in sleep between requests. Whatever escapes
    // the loop is caught by the catch wrapper, and the final log line runs either way.
    AppExecutorUtil.getAppExecutorService().execute {
      catch {
        logger.info("Listening for connected clients via lobby polling at $listenForClientConnectionEndpoint")

        // Consecutive errors wait 5000 ms, then 10000 ms, then 20000 ms for every further error,
        // each plus the same skew. One successful poll restarts the sequence at 5000 ms.
        val backoffCounters = listOf(
          5.seconds.inWholeMilliseconds,
          10.seconds.inWholeMilliseconds,
          20.seconds.inWholeMilliseconds
        )
        var backoffCountersIterator = backoffCounters.listIterator()
        var backoffCounter = 0L
        // Drawn once per listener from [0, 5000) ms and added to every error wait.
        val skew = Random.nextLong(5.seconds.inWholeMilliseconds)

        // The lifetime is checked only between iterations, so stopping can take up to one sleep,
        // which is under 25 s after errors.
        while (lifetime.isAlive) {
          try {
            val connectedClients = lobbyClient.pollForConnectedClients(listenForClientConnectionEndpoint,
                                                                       hostCertificate.fingerprint,
                                                                       sessionUpdateToken)
            logger.debug("Got connected clients events size: ${connectedClients.size}")
            // Create sockets for returned connected clients.
            connectedClients.forEach {
              logger.debug("Process event for connected client: ${it.clientUserMoniker}")
              // A client without a usable quic endpoint gets a null address, so it receives
              // neither a TURN permission nor UDP packets.
              val clientPeer2PeerQuicAddress = getClientPeer2PeerAddress(it)
              logger.debug("Got connected client address: $clientPeer2PeerQuicAddress")
              if (turnClient != null && clientPeer2PeerQuicAddress != null) {
                turnConnectionAction(lifetime, turnClient, clientPeer2PeerQuicAddress)
              }
              if (hostPeer2PeerDatagramSocketWrapper != null && clientPeer2PeerQuicAddress != null) {
                socketConnectionAction(hostPeer2PeerDatagramSocketWrapper, clientPeer2PeerQuicAddress)
              }
            }
            // Everything is ok, clear backoff info
            backoffCountersIterator = backoffCounters.listIterator()
            Thread.sleep(1.seconds.inWholeMilliseconds)
          }
          catch (e: Throwable) {
            logger.warn("listenForConnectedClients: pollForConnectedClients terminated with an error: ${e.message}", e)
            // Update the backoff time before sleeping to prevent flooding the lobby server with requests
            if (backoffCountersIterator.hasNext()) {
              // Once the iterator is exhausted, backoffCounter keeps its last value of 20000 ms.
              backoffCounter = backoffCountersIterator.next()
            }
            // Add a random increment so that several backends don't poll simultaneously.
            val sleepTimeMs = backoffCounter + skew

            logger.info("listenForConnectedClients will wait for $sleepTimeMs ms")

            Thread.sleep(sleepTimeMs)
          }
        }
        if (!lifetime.isAlive) {
          logger.info("Lobby polling at ${listenForClientConnectionEndpoint} terminated since lifetime is not alive")
        }

      }
      logger.info("Lobby polling at ${listenForClientConnectionEndpoint} thread terminated")
    }
  }

  /**
   * Returns null when the event has no endpoint or when getClientAddress rejects the endpoint.
   */
  private fun getClientPeer2PeerAddress(event: ClientJoinedEvent): InetSocketAddress? {
    logger.info("Getting client Peer 2 Peer over QUIC address.")
    val clientPeer2PeerQuicEndpoint = event.clientPeer2PeerQuicEndpoint
    logger.info("Client Peer 2 Peer QUIC endpoint: $clientPeer2PeerQuicEndpoint")

    return when {
      clientPeer2PeerQuicEndpoint != null -> getClientAddress(clientPeer2PeerQuicEndpoint.value)
      else -> null
    }
  }

  private fun getClientAddress(clientAddress: String): InetSocketAddress? {
    logger.info("Create client inet address from: $clientAddress")
    var clientInetAddress: InetSocketAddress? = null
    catch {
      val uri = URI.create(clientAddress)
      check(uri.scheme == "quic") {
        "Expected QUIC scheme from client endpoint, but got $uri"
      }
      val ip = InetAddresses.forUriString(uri.host)
      val port = uri.port
      // URI.port is -1 when no port is given, so this check rejects such URIs.
      check(port > 0) {
        "Expected port in URI from clientPeer2PeerQuicEndpoint, but got $uri"
      }
      clientInetAddress = InetSocketAddress(ip, port)
    }
    return clientInetAddress
  }

  /**
   * Sends 60 five-byte packets to the client on a pooled thread, one per second. It stops early
   * when the service lifetime ends, and a failed send is logged at debug level without stopping
   * the loop.
   */
  private fun socketConnectionAction(
    socketWrapper: IDatagramSocketWrapper,
    inetSocketAddress: InetSocketAddress
  ) {
    catch {
      application.executeOnPooledThread {
        val pingPacketCountToSend = 60 // roughly a minute, one packet per second
        repeat(pingPacketCountToSend) {
          if (serviceLifetime.isNotAlive) return@executeOnPooledThread

          if (logger.isTraceEnabled)
            logger.trace("Sending dummy UDP packet to $inetSocketAddress")

          val dummyPacket = ByteArray(5)
          runCatching {
            socketWrapper.send(dummyPacket, inetSocketAddress)
          }.onFailure {
            logger.debug("Unable to send dummy UDP packet to $inetSocketAddress: ${it.message}", it)
          }

          Thread.sleep(1.seconds.inWholeMilliseconds)
        }
      }
    }
  }

  /**
   * Permissions run as coroutines on the polling lifetime, so any still pending are cancelled when
   * polling stops.
   */
  private fun turnConnectionAction(
    lifetime: Lifetime,
    turnClient: TurnClient,
    clientPeer2PeerQuicAddress: InetSocketAddress
  ) {
    lifetime.launchBackground { turnConnectionBlock(turnClient, clientPeer2PeerQuicAddress) }
  }

  /**
   * A licensed plugin lifts the cap, and so does an active on-premise session. Otherwise the
   * project's user count decides: 2 users gives false and 3 gives true.
   */
  override fun isAtConcurrentGuestLimit(project: Project): Boolean {
    if (isCwmPluginLicensed()) {
      // There are no restrictions with an active licensed CWM plugin.
      return false
    }
    if (isOnPremiseSessionActive.value) {
      // There are no restrictions on the number of concurrent guests in an on-premise session.
      return false
    }
    val usersCount = UserManager.getInstance(project).users.size
    return usersCount >= MAX_CONCURRENT_GUESTS_FOR_NO_LICENSE
  }

  /**
   * Delegates to the project's connection manager, identifying the guest by its client id.
   */
  override fun disconnectClient(session: ClientSession, reason: GuestTerminationReasonsData) {
    CwmConnectionManagerHolder.getInstance(project).connectionManager.disconnectClient(session.clientId, reason)
  }
}
