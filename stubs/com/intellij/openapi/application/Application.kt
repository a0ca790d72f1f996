// Stand-in for the IDE host application: its UI thread, pooled threads and build number.
package com.intellij.openapi.application

import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.Executors
import java.util.concurrent.Future

class ModalityState private constructor() {
  companion object {
    private val NON_MODAL = ModalityState()

    fun nonModal(): ModalityState = NON_MODAL
  }
}

object Application {
  @Volatile
  var isInternal: Boolean = false

  @Volatile
  var isUnitTestMode: Boolean = false

  private val uiThread = Executors.newSingleThreadExecutor { Thread(it, "UI thread").apply { isDaemon = true } }

  /**
   * Ignores the modality state and runs on one daemon thread, unlike IntelliJ, which uses the
   * Swing event thread and honors modality.
   */
  fun invokeLater(runnable: Runnable, state: ModalityState) = uiThread.execute(runnable)

  fun executeOnPooledThread(runnable: Runnable): Future<*> = AppExecutorUtil.getAppExecutorService().submit(runnable)
}

class BuildNumber(val productCode: String, val components: IntArray) {
  fun asString(): String = "$productCode-${components.joinToString(".")}"
}

/** The build comes from the `idea.build.number` setting. */
class ApplicationInfo private constructor(val build: BuildNumber) {
  companion object {
    fun getInstance(): ApplicationInfo {
      val (productCode, version) = System.getProperty("idea.build.number", "AI-223.8836.35.2").split('-', limit = 2)
      return ApplicationInfo(BuildNumber(productCode, version.split('.').map { it.toInt() }.toIntArray()))
    }
  }
}
