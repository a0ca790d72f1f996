/*
 * Process-wide singleton, not per project, holding the reactive session status and the
 * free-session time left. Both start null, and tests reset the status between hosts.
 */
package com.intellij.cwm.plugin.common.connection

import com.jetbrains.codeWithMe.model.CWMSessionStatus
import com.jetbrains.rd.util.reactive.Property

class CwmConnectionStatusService {
  companion object {
    private val instance = CwmConnectionStatusService()

    fun getInstance(): CwmConnectionStatusService = instance
  }

  val sessionStatus = Property<CWMSessionStatus?>(null)
  val freeSessionRemainingTimeMs = Property<Long?>(null)
}
