// Stand-in for the IDE host's licensing: the facade answers unlicensed (no instance) until a
// test's own call sets a state; the license dialog only shows, it grants nothing.
package com.intellij.ui

import com.intellij.openapi.ui.Messages
import java.util.Date

class LicensingFacade(
  val licensedToMessage: String?,
  private val confirmationStamps: Map<String, String>,
  private val expirationDates: Map<String, Date>,
) {
  companion object {
    @Volatile
    private var instance: LicensingFacade? = null

    fun getInstance(): LicensingFacade? = instance

    fun setInstance(facade: LicensingFacade?) {
      instance = facade
    }
  }

  fun getConfirmationStamp(productCode: String): String? = confirmationStamps[productCode]

  fun getExpirationDate(productCode: String): Date? = expirationDates[productCode]
}

object LicenseDialog {
  fun show(productCode: String, message: String?) =
    Messages.showMessageDialog(null, message ?: "Register a license for $productCode", "License $productCode")
}

object NewUiValue {
  fun isEnabled(): Boolean = System.getProperty("ide.experimental.ui") != "false"
}
