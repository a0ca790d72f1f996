// Stand-in for the IDE host's rd library: runs an action, logs and swallows what it throws.
package com.jetbrains.rd.util

import com.intellij.openapi.diagnostic.Logger

fun catch(action: () -> Unit) {
  try {
    action()
  }
  catch (e: Throwable) {
    Logger("com.jetbrains.rd.util").warn(e.message, e)
  }
}
