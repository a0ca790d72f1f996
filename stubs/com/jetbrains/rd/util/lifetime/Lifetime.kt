// Stand-in for the IDE host's rd library: lifetimes that run their termination actions once,
// in reverse order, and terminate their nested lifetimes with them.
package com.jetbrains.rd.util.lifetime

import com.jetbrains.rd.util.catch

open class Lifetime internal constructor() {
  private val terminations = ArrayList<() -> Unit>()

  @Volatile
  internal var alive: Boolean = true

  fun createNested(): LifetimeDefinition {
    val nested = LifetimeDefinition()
    bracketIfAlive({}, nested::terminate)
    if (!alive) nested.terminate()
    return nested
  }

  /** Runs [opening] and keeps [termination] for the end, or does neither when already terminated. */
  fun bracketIfAlive(opening: () -> Unit, termination: () -> Unit) {
    synchronized(terminations) {
      if (!alive) return
      opening()
      terminations += termination
    }
  }

  protected fun terminateOnce() {
    val actions = synchronized(terminations) {
      if (!alive) return
      alive = false
      terminations.toList()
    }
    actions.asReversed().forEach { catch(it) }
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this

  fun terminate() = terminateOnce()
}

val Lifetime.isAlive: Boolean get() = alive

val Lifetime.isNotAlive: Boolean get() = !alive
