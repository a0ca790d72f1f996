/*
 * Shows modal session-end dialogs on the host. Each takes its body text from the bundle by key and
 * shares one title key.
 */
package com.intellij.cwm.plugin.ui

import com.intellij.cwm.plugin.CodeWithMeBackendBundle.message
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

object CWMHostNotifications {
  fun showTimeIsUpDialog(project: Project) = show(project, "dialog.time.is.up")

  fun showLicenseExpiredDialog(project: Project) = show(project, "dialog.license.expired")

  fun showSessionEndedDialog(project: Project) = show(project, "dialog.session.ended")

  private fun show(project: Project, key: String) =
    Messages.showMessageDialog(project, message(key), message("message.session.ended.title"))
}
