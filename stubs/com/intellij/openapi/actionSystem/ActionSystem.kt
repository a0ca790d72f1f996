// Stand-in for the IDE host's action system.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.PluginDescriptor

enum class ActionUpdateThread { BGT }

class Presentation {
  var isEnabledAndVisible: Boolean = true
}

class AnActionEvent(val presentation: Presentation)

abstract class AnAction {
  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

object ActionManager {
  /** The action that plugin.xml registers under [id]. */
  fun getAction(id: String): AnAction? =
    PluginDescriptor.actionClasses[id]?.let { Class.forName(it).getDeclaredConstructor().newInstance() as AnAction }
}
