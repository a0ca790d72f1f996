/*
 * Adds an action that requests a license through LicenseStampCheck with a null argument; it is
 * enabled and visible only while Code With Me is available, and its update check runs on a
 * background thread.
 */
package com.intellij.cwm.connection.backend.license

import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.common.actions.CWMBaseAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

class OpenLicenseSettingsAction : AnAction(), CWMBaseAction, DumbAware {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = CodeWithMeAvailabilityService.isAvailable()
  }

  override fun actionPerformed(e: AnActionEvent) {
    LicenseStampCheck.requestLicense(null)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
