/*
 * Checks Code With Me premium licensing through LicensingFacade and opens the license dialog for
 * the premium product code.
 */
package com.intellij.cwm.connection.backend.license

import com.intellij.ui.LicenseDialog
import com.intellij.ui.LicensingFacade
import java.util.Date

object LicenseStampCheck {
  const val CWM_PREMIUM_PRODUCT_CODE = "PCWMP"

  fun hasLicenseStamp(productCode: String): Boolean =
    LicensingFacade.getInstance()?.getConfirmationStamp(productCode) != null

  /**
   * Needs a facade, an expiration date and a stamp. An expiration equal to now still counts, since
   * only a date before now fails.
   */
  fun isLicensed(productCode: String): Boolean {
    val facade = LicensingFacade.getInstance() ?: return false
    val expirationDate = facade.getExpirationDate(productCode) ?: return false
    return facade.getConfirmationStamp(productCode) != null && !expirationDate.before(Date())
  }

  fun requestLicense(message: String?) {
    LicenseDialog.show(CWM_PREMIUM_PRODUCT_CODE, message)
  }
}
