/*
 * Project-level service whose inner ConnectionManager drops a guest from the project's UserManager
 * map by client id and logs the reason at info level. Being an inner class, it reaches the
 * holder's project.
 */
package com.intellij.cwm.connection.backend

import com.intellij.cwm.plugin.common.connection.GuestTerminationReasonsData
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project

class CwmConnectionManagerHolder(private val project: Project) {
  companion object {
    fun getInstance(project: Project): CwmConnectionManagerHolder = project.getService(CwmConnectionManagerHolder::class.java)
  }

  val connectionManager = ConnectionManager()

  inner class ConnectionManager {
    fun disconnectClient(clientId: String, reason: GuestTerminationReasonsData) {
      // Removing an id that is absent does nothing in a ConcurrentHashMap, so the log line is
      // written either way.
      UserManager.getInstance(project).users.remove(clientId)
      logger<CwmConnectionManagerHolder>().info("Disconnected client '$clientId': ${reason.message}")
    }
  }
}
