/*
 * Builds a platform id from os.name and os.arch joined by a hyphen, e.g. "Linux-amd64".
 */
package com.intellij.cwm.connection.lobby

object CodeWithMePlatformUtil {
  fun currentPlatform(): String = "${System.getProperty("os.name")}-${System.getProperty("os.arch")}"
}
