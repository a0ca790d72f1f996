// Stand-in for the IDE host's user settings: the name of the OS user.
package com.intellij.remoteDev.util

object LocalUserSettings {
  fun getUserName(): String = System.getProperty("user.name")
}
