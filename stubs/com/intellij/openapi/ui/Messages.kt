// Stand-in for the IDE host's message dialogs: a dialog prints its line and keeps it.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

object Messages {
  val shown = CopyOnWriteArrayList<String>()

  fun showMessageDialog(project: Project?, message: String, title: String) {
    shown += "$title: $message"
    println("[dialog] $title: $message")
  }
}
