/*
 * Code With Me counts as available unless the property is exactly "false".
 */
package com.intellij.cwm.plugin.common

object CodeWithMeAvailabilityService {
  fun isAvailable(): Boolean = System.getProperty("cwm.available") != "false"
}
