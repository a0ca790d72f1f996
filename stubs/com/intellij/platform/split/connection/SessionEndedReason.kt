// Stand-in for the IDE host's network layer: why a session ended.
package com.intellij.platform.split.connection

enum class SessionEndedReason { License, ServerConnectionError }
