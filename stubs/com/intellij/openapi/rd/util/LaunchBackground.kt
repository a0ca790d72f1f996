// Stand-in for the IDE host's coroutine launcher, on kotlin.coroutines alone.
package com.intellij.openapi.rd.util

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/** Runs [action] on a pooled thread, if this lifetime is still alive then. */
fun Lifetime.launchBackground(action: suspend () -> Unit) {
  AppExecutorUtil.getAppExecutorService().execute {
    if (isAlive) {
      action.startCoroutine(Continuation(EmptyCoroutineContext) { result ->
        result.exceptionOrNull()?.let { Logger("launchBackground").warn("Background action failed", it) }
      })
    }
  }
}
