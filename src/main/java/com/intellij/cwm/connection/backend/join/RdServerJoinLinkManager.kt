/*
 * Short links are on unless the property is exactly "false", and an unset property counts as on;
 * new-UI support comes from the lobby's feature set.
 */
package com.intellij.cwm.connection.backend.join

import com.jetbrains.codeWithMe.lobby.CodeWithMeFeature
import com.jetbrains.codeWithMe.lobby.ServerInfoResponse

object RdServerJoinLinkManager {
  fun isShortLinksEnabled(): Boolean = System.getProperty("cwm.short.links.enabled") != "false"
}

fun isSupportsNewUi(serverInfo: ServerInfoResponse): Boolean =
  serverInfo.enabledFeatures.contains(CodeWithMeFeature.NewUi)
