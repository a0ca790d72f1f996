// Stand-in for the IDE host's logger, on java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(name: String) {
  private val julLogger = java.util.logging.Logger.getLogger(name)

  val isTraceEnabled: Boolean get() = julLogger.isLoggable(Level.FINER)

  fun trace(message: String?) = julLogger.log(Level.FINER, message)

  fun debug(message: String?, t: Throwable? = null) = julLogger.log(Level.FINE, message, t)

  fun info(message: String?) = julLogger.log(Level.INFO, message)

  fun warn(message: String?, t: Throwable? = null) = julLogger.log(Level.WARNING, message, t)

  fun error(message: String?) = julLogger.log(Level.SEVERE, message)
}

inline fun <reified T : Any> logger(): Logger = Logger(T::class.java.name)
