// Stand-in for the IDE host's rd library: a value that can be set and read.
package com.jetbrains.rd.util.reactive

class Property<T>(initialValue: T) {
  @Volatile
  var value: T = initialValue
    private set

  fun set(newValue: T) {
    value = newValue
  }
}
