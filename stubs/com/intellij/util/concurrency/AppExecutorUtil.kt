// Stand-in for the IDE host's shared thread pools, on daemon threads.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory

object AppExecutorUtil {
  private val daemonThreads = ThreadFactory { Thread(it, "pooled thread").apply { isDaemon = true } }
  private val executor = Executors.newCachedThreadPool(daemonThreads)
  private val scheduledExecutor = Executors.newScheduledThreadPool(2, daemonThreads)

  fun getAppExecutorService(): ExecutorService = executor

  fun getAppScheduledExecutorService(): ScheduledExecutorService = scheduledExecutor
}
