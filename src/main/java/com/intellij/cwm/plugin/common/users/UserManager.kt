/*
 * Project service holding connected client sessions in a concurrent map, which disconnectClient
 * removes from and the guest-limit tests fill.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class UserManager {
  companion object {
    fun getInstance(project: Project): UserManager = project.getService(UserManager::class.java)
  }

  /** The connected users, keyed by client id. */
  val users = ConcurrentHashMap<String, ClientSession>()
}
